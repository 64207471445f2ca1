/*
 * Stands in for the TV that hosts the app. Robolectric starts MainActivity on a landscape TV
 * screen and keeps its main looper and clock moving with real time, so the local server and the
 * relay client run and the timers fire. Each time the visible screen changes it prints the
 * visible texts and writes the window to target/display.png; each sound it plays is printed too.
 * Runs for -Ddisplay.seconds (default 600). Left out of the normal test run; the README's start
 * command runs it.
 */
package com.alleno.display;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayHost {
  @Test public void run() throws Exception {
    long steps = Long.getLong("display.seconds", 600) * 10;
    // Frames follow the clock, as on a TV, instead of running animations to their end at once.
    ShadowChoreographer.setPaused(true);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    speaker(controller.get().getAssets(), (sound) -> System.out.println("---- sound: " + sound));
    View decor = controller.get().getWindow().getDecorView();
    String shown = "";
    for (long step = 0; step < steps; step++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      String texts = String.join("\n", visibleTexts(decor));
      if (texts.equals(shown)) continue;
      shown = texts;
      System.out.println("---- screen ----\n" + texts);
      Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream("target/display.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
    controller.pause().stop().destroy();
  }

  /**
   * The TV's speaker: MediaPlayer takes each sound asset, known by where it lies in the package,
   * plays it for its own length (8,000 bytes a second) and hands its name to onPlay.
   */
  static void speaker(AssetManager assets, Consumer<String> onPlay) throws IOException {
    Map<DataSource, String> names = new HashMap<>();
    Map<DataSource, Integer> lengths = new HashMap<>();
    DataSource.setFileDescriptorTransform((descriptor, offset) -> String.valueOf(offset));
    for (String file : assets.list("sounds")) {
      try (AssetFileDescriptor descriptor = assets.openFd("sounds/" + file)) {
        DataSource source = DataSource.toDataSource(String.valueOf(descriptor.getStartOffset()));
        names.put(source, file);
        lengths.put(source, (int) descriptor.getLength() / 8);
      }
    }
    ShadowMediaPlayer.setMediaInfoProvider((source) -> {
      onPlay.accept(names.get(source));
      return new ShadowMediaPlayer.MediaInfo(lengths.get(source), 0);
    });
  }

  /** Every shown, non-empty TextView under view, in drawing order. */
  static List<String> visibleTexts(View view) {
    List<String> texts = new ArrayList<>();
    if (!view.isShown()) return texts;
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0) texts.add(text.toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) texts.addAll(visibleTexts(group.getChildAt(i)));
    }
    return texts;
  }
}
