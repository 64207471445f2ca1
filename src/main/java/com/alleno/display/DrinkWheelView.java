/*
 * Draws a wheel of drink options from a JSON object, spins it with a decelerating animation so the
 * chosen slice stops under a fixed pointer at the top, then reports the pick. The constructor
 * validates the JSON and precomputes the final rotation. Attaching to a window schedules start(),
 * which builds an animator that writes rotation and redraws. onDraw reads that rotation to turn
 * the slices. complete() runs the callback once, whether the spin animated or the start time had
 * already passed.
 */
package com.alleno.display;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrinkWheelView extends View {
  /**
   * One Paint is reused for every shape and label, so each draw step sets its own color, style and
   * size first.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final JSONArray options;
  private final int selected;
  private final int[] colors;
  private final int accent, background, foreground;
  private final float target;
  private final long startedAt, duration;
  private final Runnable onFinished;
  private ValueAnimator animator;
  private boolean finished;
  private float rotation;

  DrinkWheelView(Context context, JSONObject wheel, int[] colors, int accent, int background,
                 int foreground, Runnable onFinished) {
    super(context);
    options = wheel.optJSONArray("options");
    selected = wheel.optInt("selectedIndex", -1);
    // Rejects a missing or empty list, more than 1000 options, or a selected index outside the
    // list.
    if (options == null || options.length() < 1 || options.length() > 1000 || selected < 0
        || selected >= options.length()) throw new IllegalArgumentException("Invalid wheel");
    this.colors = colors;
    this.accent = accent;
    this.background = background;
    this.foreground = foreground;
    // Six full turns plus the angle that brings the centre of the selected slice back to the top;
    // for 4 options and index 1 the centre sits at 135°, so target is 2385 and 135 + 2385 = 2520,
    // a whole number of turns.
    target = (float) (360.0 - ((selected + 0.5) * 360.0 / options.length()) % 360.0 + 360.0 * 6.0);
    startedAt = wheel.optLong("startedAt", System.currentTimeMillis());
    // Clamped to 250–10000 ms, so a durationMs of 20000 becomes 10000.
    duration = Math.max(250, Math.min(10000, wheel.optLong("durationMs", 5000)));
    this.onFinished = onFinished;
    setContentDescription("Spinning drink wheel");
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Waits until startedAt, but never more than 1.5 s; a start time in the past gives no delay.
    postDelayed(this::start, Math.max(0, Math.min(1500, startedAt - System.currentTimeMillis())));
  }

  private void start() {
    if (!isAttachedToWindow()) return;
    long elapsed = Math.max(0, System.currentTimeMillis() - startedAt);
    // When the whole spin time has already passed, it jumps to the final angle instead of
    // animating.
    if (elapsed >= duration) { rotation = target; invalidate(); complete(); return; }
    animator = ValueAnimator.ofFloat(0, target);
    animator.setDuration(duration);
    animator.setInterpolator(new DecelerateInterpolator(1.5f));
    animator.addUpdateListener(v -> { rotation = (float) v.getAnimatedValue(); invalidate();
      if (v.getAnimatedFraction() >= 1) complete(); });
    animator.start();
    // Seeks to the time already elapsed since startedAt, so a view that starts late shows the same
    // angle as one that started on time.
    animator.setCurrentPlayTime(elapsed);
  }

  private void complete() {
    // Both the update listener and the early-finish path call this, and the flag lets the callback
    // run only once.
    if (finished) return;
    finished = true;
    setContentDescription("Drink picked: " + options.optString(selected));
    onFinished.run();
  }

  @Override protected void onDetachedFromWindow() {
    if (animator != null) animator.cancel();
    super.onDetachedFromWindow();
  }

  private void color(int value) {
    paint.setColor(value);
    paint.setStyle(Paint.Style.FILL);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth(), height = getHeight(), size = Math.min(width, height);
    float cx = width / 2, cy = height / 2, radius = size * .465f;
    RectF bounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
    int layer = canvas.save();
    canvas.rotate(rotation, cx, cy);
    float slice = 360f / options.length();
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextAlign(Paint.Align.CENTER);
    for (int i = 0; i < options.length(); i++) {
      int fill = colors[i % colors.length];
      color(fill);
      canvas.drawArc(bounds, -90 + i * slice, slice, true, paint);
      double arc = Math.toRadians(-90 + (i + .5) * slice);
      float textX = cx + (float) Math.cos(arc) * radius * .67f;
      float textY = cy + (float) Math.sin(arc) * radius * .67f;
      // With more than 20 slices, labels become 1-based numbers.
      String label = options.length() > 20 ? String.valueOf(i + 1) : options.optString(i);
      if (label.length() > 14) label = label.substring(0, 13) + "\u2026";
      // Weighted brightness picks dark or white text; yellow (255,255,0) scores 225, above 155, so
      // it gets dark text.
      color(((Color.red(fill) * 299 + Color.green(fill) * 587 + Color.blue(fill) * 114) / 1000) > 155
          ? Color.rgb(23, 18, 23) : Color.WHITE);
      paint.setTextSize(size * (options.length() > 10 ? .031f : .044f));
      int textLayer = canvas.save();
      // Turns the label so it runs along the rim.
      canvas.rotate((float) Math.toDegrees(arc) + 90f, textX, textY);
      canvas.drawText(label, textX, textY + paint.getTextSize() * .35f, paint);
      canvas.restoreToCount(textLayer);
    }
    // Restores the unrotated canvas so the rim, hub and pointer stay fixed.
    canvas.restoreToCount(layer);
    color(accent);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(size * .012f);
    canvas.drawCircle(cx, cy, radius, paint);
    // color() sets the style back to FILL, so the hub is solid even though the rim used STROKE.
    color(background);
    canvas.drawCircle(cx, cy, size * .078f, paint);
    color(accent);
    paint.setTextSize(size * .056f);
    canvas.drawText("P", cx, cy + paint.getTextSize() * .35f, paint);
    color(foreground);
    Path pointer = new Path();
    float p = size * .038f;
    // A triangle sits just above the rim with its tip pointing down into the top slice.
    pointer.moveTo(cx - p, cy - radius - size * .02f);
    pointer.lineTo(cx + p, cy - radius - size * .02f);
    pointer.lineTo(cx, cy - radius + size * .06f);
    pointer.close();
    canvas.drawPath(pointer, paint);
  }
}
