/*
 * Runs a full-screen scoreboard display that receives game events over two channels: a small HTTP
 * server on the local network and a polling loop against a relay that issues a pairing code. Both
 * channels hand a path and a JSON body to dispatchEvent on the main thread, which routes it to a
 * renderer for the waiting card, live scores, score checks, final results, the drink overlay or a
 * sound. Score updates first pass through a DisplayUpdateCoordinator, which can hold a state back
 * while a floating score card animates onto its player's row. A DisplaySession tracks the display
 * mode, and a 500 ms tick re-renders when that mode changes. Colours come from a Palette that each
 * payload's theme can override.
 */
package com.alleno.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * TCP port the local server binds on every interface; updateAddress appends it to the address
   * shown to players.
   */
  private static final int PORT = 8735;
  /**
   * Relay base URL, read once from a system property when the class loads, with a built-in
   * default; room and event paths are appended to it.
   */
  private static final String RELAY = System.getProperty("alleno.relay", "https://relay.example");
  /**
   * 524288 bytes; caps both the accepted Content-Length of a local POST and the size of any relay
   * reply read by readAll.
   */
  private static final int MAX_BODY_BYTES = 512 * 1024;
  /**
   * Cached pool, so the accept loop and the relay loop each keep a thread for the activity's life,
   * and each local client gets its own task; shutdownNow in onDestroy interrupts them all.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * Main-thread handler for the lifecycle tick and the delayed score-flight start, so both run on
   * the same thread as the views they touch.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final NumberFormat scoreFormat = NumberFormat.getIntegerInstance();
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

  /**
   * Current colours; replaced by applyPayloadTheme and read when building any view, so cards built
   * earlier keep the colours they were built with.
   */
  private Palette palette = Palette.defaults();
  private FrameLayout screen;
  private LinearLayout root;
  private TextView mark;
  private TextView title;
  private TextView connectionStatus;
  private TextView addressLabel;
  private TextView addressValue;
  private TextView serverLabel;
  private TextView serverCodeValue;
  private TextView phase;
  private TextView headline;
  private LinearLayout scoreboard;
  private TextView footer;
  /**
   * Full-screen drink overlay added on top of root; null when none is shown.
   */
  private View drinkOverlay;
  /**
   * Floating score card that is on screen or flying; the animation callbacks compare against it so
   * a card that was cleared or replaced does nothing when its callbacks fire.
   */
  private View scoreFlight;
  /**
   * Delayed start of the flight, kept so clearScoreFlight can remove it before it runs.
   */
  private Runnable pendingScoreFlight;
  /**
   * State to render when the current flight lands; a newer state for the same score replaces it.
   */
  private PendingDisplayState animatedDisplayState;
  /**
   * One slot for a state that arrived during a flight and belongs to another score; a second such
   * state overwrites the first.
   */
  private PendingDisplayState deferredDisplayState;
  /**
   * Payload of the last completed game, kept while a result is on screen and cleared by live
   * updates and by renderWaiting(true).
   */
  private JSONObject lastResultPayload;
  /**
   * Theme id used to pick sound files; payloads update it, and a /sound event without its own
   * themeId uses it.
   */
  private String activeThemeId = "papao";
  private MediaPlayer mediaPlayer;
  /**
   * Volatile because the server thread sets it and onDestroy closes it from the main thread;
   * closing it makes the blocked accept throw and ends the loop.
   */
  private volatile ServerSocket serverSocket;
  private volatile boolean running;
  private final DisplaySession session = new DisplaySession();
  private final DisplayUpdateCoordinator displayUpdates = new DisplayUpdateCoordinator(session);
  private final SoundSequence sounds = new SoundSequence();
  /**
   * Maps player id to the score TextView of the current grid, so a score flight can aim at and
   * pulse the right row; cleared on every grid rebuild.
   */
  private final Map<String, TextView> playerScoreViews = new HashMap<>();

  /**
   * Polls the session every 500 ms and re-renders only when tick returns a mode that differs from
   * the one read before, so staying in a mode never rebuilds views.
   */
  private final Runnable lifecycleTick = new Runnable() {
    @Override public void run() {
      if (!running) return;
      DisplaySession.Mode previous = session.mode;
      DisplaySession.Mode current = session.tick(SystemClock.elapsedRealtime());
      if (current != previous) {
        // Passes false so a timed return to waiting keeps lastResultPayload.
        if (current == DisplaySession.Mode.WAITING) renderWaiting(false);
        else if (current == DisplaySession.Mode.GAME_OVER) renderGameOver();
      }
      // Reschedules itself; onDestroy removes it, and the running check stops a run that was
      // already queued.
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Views are built before updateAddress and renderWaiting touch them, and running is set before
   * the server and relay loops start because both loops exit as soon as it is false.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(buildScreen());
    hideSystemUi();
    updateAddress();
    renderWaiting(true);
    running = true;
    handler.post(lifecycleTick);
    startLocalServer();
    startRelayClient();
  }

  @Override protected void onResume() {
    super.onResume();
    updateAddress();
    hideSystemUi();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideSystemUi();
  }

  /**
   * Sets running false first so loop threads and queued ticks stop, then drops pending animations
   * and the overlay, closes the listening socket to wake accept, stops sounds and interrupts the
   * worker threads.
   */
  @Override protected void onDestroy() {
    running = false;
    handler.removeCallbacks(lifecycleTick);
    clearScoreFlight();
    cancelResultSequence();
    try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
    sounds.cancel();
    releasePlayer();
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * Builds a vertical root of header row, phase and headline, a weighted scoreboard area and a
   * footer, then wraps it in a FrameLayout so the drink overlay and score flights can float over
   * it.
   */
  private View buildScreen() {
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(28), dp(12), dp(28), dp(10));

    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    mark = text("P  ⚄", 20, palette.accent, true);
    mark.setGravity(Gravity.CENTER);
    header.addView(mark, new LinearLayout.LayoutParams(dp(88), dp(52)));

    LinearLayout titleStack = new LinearLayout(this);
    titleStack.setOrientation(LinearLayout.VERTICAL);
    titleStack.setPadding(dp(13), 0, dp(12), 0);
    title = text("AlleNo Display", 22, palette.text, true);
    title.setSingleLine(true);
    title.setFocusable(true);
    title.setContentDescription("AlleNo Display. Downloads and optional updates.");
    // Tapping the title opens a dialog of download links; the waiting card's download line
    // forwards its clicks here.
    title.setOnClickListener((clicked) -> new AlertDialog.Builder(this)
      .setTitle("Downloads & updates")
      .setMessage("Phone and display APKs:\nhttps://downloads.example\nhttps://mirror.example/papao\n\nUpdates are optional. This display keeps working without updating.")
      .setPositiveButton("Open downloads", (dialog, which) -> {
        // Opens the downloads page in a browser; if no app can handle the link, a second dialog
        // tells the user to open the site on a phone.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/#display"))); }
        catch (ActivityNotFoundException ignored) {
          new AlertDialog.Builder(this).setMessage("Open downloads.example on your phone to download either APK.").setPositiveButton("OK", null).show();
        }
      })
      .setNegativeButton("Close", null)
      .show());
    connectionStatus = text("Starting display…", 11, palette.textMuted, false);
    connectionStatus.setPadding(0, dp(2), 0, 0);
    titleStack.addView(title);
    titleStack.addView(connectionStatus);
    header.addView(titleStack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    // The address card shows ip:port for same-Wi-Fi clients; the pairing-code card beside it is
    // filled by the relay loop.
    addressLabel = text("SAME WI-FI ADDRESS", 8, palette.textMuted, true);
    addressValue = text("Finding…", 14, palette.accent, true);
    LinearLayout addressCard = infoCard(addressLabel, addressValue);
    header.addView(addressCard, new LinearLayout.LayoutParams(dp(245), dp(52)));

    serverLabel = text("SERVER PAIRING CODE", 8, palette.textMuted, true);
    serverCodeValue = text("Connecting…", 16, palette.accent, true);
    LinearLayout serverCard = infoCard(serverLabel, serverCodeValue);
    LinearLayout.LayoutParams serverParams = new LinearLayout.LayoutParams(dp(220), dp(52));
    serverParams.leftMargin = dp(8);
    header.addView(serverCard, serverParams);
    root.addView(header);

    LinearLayout phaseStack = new LinearLayout(this);
    phaseStack.setOrientation(LinearLayout.VERTICAL);
    phaseStack.setPadding(dp(4), dp(9), dp(4), dp(7));
    phase = text("READY", 10, palette.accent, true);
    phase.setLetterSpacing(0.18f);
    headline = text("Waiting for a game", 23, palette.text, true);
    headline.setPadding(0, dp(2), 0, 0);
    phaseStack.addView(phase);
    phaseStack.addView(headline);
    root.addView(phaseStack);

    scoreboard = new LinearLayout(this);
    scoreboard.setOrientation(LinearLayout.VERTICAL);
    // Zero height with weight 1 lets the scoreboard take whatever vertical space the header, phase
    // block and footer leave.
    root.addView(scoreboard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    footer = text("Same Wi-Fi or secure server pairing", 9, palette.textMuted, false);
    footer.setGravity(Gravity.CENTER);
    footer.setPadding(0, dp(6), 0, 0);
    root.addView(footer);

    // Panel backgrounds are set here rather than at construction, so the first build and every
    // later theme change go through one path.
    applyPalette();
    screen = new FrameLayout(this);
    screen.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return screen;
  }

  private LinearLayout infoCard(TextView label, TextView value) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(12), dp(6), dp(12), dp(6));
    value.setPadding(0, dp(2), 0, 0);
    card.addView(label);
    card.addView(value);
    // The tag lets applyPalette find these cards among the header children and redraw their
    // backgrounds.
    card.setTag("infoCard");
    return card;
  }

  /**
   * Recolours only the fixed chrome; scoreboard cards, overlays and flights take the palette when
   * they are built, so a theme change shows in them at the next render.
   */
  private void applyPalette() {
    root.setBackgroundColor(palette.background);
    mark.setTextColor(palette.accent);
    mark.setBackground(panel(palette.surfaceStrong, palette.accent, dp(17), dp(2)));
    title.setTextColor(palette.text);
    connectionStatus.setTextColor(palette.textMuted);
    addressLabel.setTextColor(palette.textMuted);
    addressValue.setTextColor(palette.accent);
    serverLabel.setTextColor(palette.textMuted);
    serverCodeValue.setTextColor(palette.accent);
    phase.setTextColor(palette.accent);
    headline.setTextColor(palette.text);
    footer.setTextColor(palette.textMuted);
    // Child 0 is the header because buildScreen adds it to root first.
    LinearLayout headerRow = (LinearLayout) root.getChildAt(0);
    for (int i = 0; i < headerRow.getChildCount(); i++) {
      View child = headerRow.getChildAt(i);
      if ("infoCard".equals(child.getTag())) child.setBackground(panel(palette.backgroundRaised, palette.border, dp(15), dp(1)));
    }
  }

  private void applyPayloadTheme(JSONObject payload) {
    // Keeps the previous id when the payload has none.
    activeThemeId = payload.optString("themeId", activeThemeId);
    JSONObject theme = payload.optJSONObject("theme");
    // Missing or unparseable theme keys keep the current colour, so a partial theme only changes
    // the keys it gives.
    if (theme != null) palette = Palette.from(theme, palette);
    applyPalette();
  }

  /**
   * Resets to the idle card: disconnects the session, stops any score flight and overlay, and
   * replaces the scoreboard with connection help.
   */
  private void renderWaiting(boolean clear) {
    session.disconnect();
    clearScoreFlight();
    cancelResultSequence();
    // A timed return to waiting passes false and keeps the last result payload; clear and abandon
    // events pass true.
    if (clear) lastResultPayload = null;
    phase.setText("READY");
    headline.setText("Waiting for a game");
    scoreboard.removeAllViews();

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(26), dp(16), dp(26), dp(16));
    card.setBackground(panel(palette.surface, palette.border, dp(22), dp(1)));
    TextView icon = text("⚄  ⚀", 32, palette.accent, true);
    icon.setGravity(Gravity.CENTER);
    card.addView(icon, new LinearLayout.LayoutParams(dp(145), ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout copy = new LinearLayout(this);
    copy.setOrientation(LinearLayout.VERTICAL);
    copy.setPadding(dp(20), 0, 0, 0);
    TextView heading = text("Connect from AlleNo", 21, palette.text, true);
    TextView detail = text("Tap the display button during a game. Use the local address on the same Wi-Fi, or the pairing code from any network.", 12, palette.textMuted, false);
    detail.setPadding(0, dp(5), 0, 0);
    copy.addView(heading); copy.addView(detail);
    TextView download = text("Downloads & updates: downloads.example  •  Version " + displayVersion(), 11, palette.accent, false);
    download.setPadding(0, dp(12), 0, 0);
    download.setFocusable(true);
    // Reuses the title's click so both open the same downloads dialog.
    download.setOnClickListener((clicked) -> title.performClick());
    copy.addView(download);
    card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    cardParams.topMargin = dp(4);
    scoreboard.addView(card, cardParams);
    footer.setText("Same Wi-Fi or secure server pairing");
  }

  /**
   * Handles a scoreboard event. An empty or missing player list resets to waiting. A complete
   * phase records the result and renders it only when session.finish returns true; any other phase
   * marks the session live and shows the grid.
   */
  private void renderScoreboard(JSONObject payload) {
    JSONArray players = payload.optJSONArray("players");
    if (players == null || players.length() == 0) {
      renderWaiting(true);
      return;
    }
    applyPayloadTheme(payload);
    boolean complete = "complete".equals(payload.optString("phase"));
    if (complete) {
      lastResultPayload = payload;
      // When finish returns false (for example, a second complete payload for the same gameId),
      // the screen is left as it is, though the payload is still stored.
      boolean newlyShown = session.finish(payload.optString("gameId"), SystemClock.elapsedRealtime());
      if (newlyShown) renderResult(payload);
      return;
    }
    // Live updates drop any stored result and close the drink overlay before drawing the grid.
    session.live(SystemClock.elapsedRealtime());
    lastResultPayload = null;
    cancelResultSequence();
    phase.setText(payload.optString("phaseLabel", "CURRENT SCORES"));
    headline.setText(payload.optString("headline", "AlleNo"));
    scoreboard.removeAllViews();
    addPlayerGrid(players, false);
    markLive();
  }

  /**
   * Shows the final result with winners first and players marked loser after, in payload order;
   * players marked neither are left out.
   */
  private void renderResult(JSONObject payload) {
    cancelResultSequence();
    applyPayloadTheme(payload);
    JSONArray players = payload.optJSONArray("players");
    if (players == null) return;
    JSONArray result = new JSONArray();
    StringBuilder winners = new StringBuilder();
    for (int index = 0; index < players.length(); index += 1) {
      JSONObject player = players.optJSONObject(index);
      if (player != null && player.optBoolean("winner")) {
        result.put(player);
        if (winners.length() > 0) winners.append(" & ");
        winners.append(player.optString("name", "Player"));
      }
    }
    // If several players are marked loser, all are listed but the headline names the last one.
    String loser = "";
    for (int index = 0; index < players.length(); index += 1) {
      JSONObject player = players.optJSONObject(index);
      if (player != null && player.optBoolean("loser")) {
        result.put(player);
        loser = player.optString("name", "Player");
      }
    }
    phase.setText("FINAL RESULT");
    // With winners Ann and Bo and loser Cy this reads "★ Ann & Bo won  •  ↓ Cy lowest"; with no
    // winner flagged the word Winner stands in.
    headline.setText("★ " + (winners.length() > 0 ? winners : "Winner") + " won  •  ↓ " + loser + " lowest");
    scoreboard.removeAllViews();
    addPlayerGrid(result, true);
    markLive();
  }

  /**
   * Shows the drink result over a game-over screen. With a spin object a wheel animates first and
   * its callback reveals the caption; without one, or if the wheel rejects the spin, the caption
   * shows at once.
   */
  private void renderDrink(JSONObject payload) {
    String caption = "A round of " + payload.optString("drink", "drinks") + " on " + payload.optString("loserName", "the loser");
    applyPayloadTheme(payload);
    clearScoreFlight();
    // Moves the session into its drink mode; renderGameOver also removes any earlier overlay, so
    // only one overlay is ever attached.
    session.drink(SystemClock.elapsedRealtime());
    renderGameOver();
    FrameLayout overlay = new FrameLayout(this);
    overlay.setBackgroundColor(Color.argb(190, 0, 0, 0));
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(dp(36), dp(24), dp(36), dp(24));
    card.setBackground(panel(palette.backgroundRaised, palette.accent, dp(28), dp(2)));
    LinearLayout copy = new LinearLayout(this);
    copy.setOrientation(LinearLayout.VERTICAL);
    copy.setGravity(Gravity.CENTER);
    TextView label = text("DRINK WHEEL", 16, palette.textMuted, true);
    label.setLetterSpacing(0.18f);
    label.setGravity(Gravity.CENTER);
    copy.addView(label);
    JSONObject spin = payload.optJSONObject("spin");
    // While the wheel spins the text reads Spinning…, and the callback swaps in the caption
    // afterwards.
    TextView value = text(spin == null ? caption : "Spinning…", 38, palette.accent, true);
    value.setGravity(Gravity.CENTER);
    value.setMaxLines(3);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Auto-size from 20 to 38 in steps of 2; unit 2 is scaled pixels. Earlier API levels keep
      // the fixed 38 size.
      value.setAutoSizeTextTypeUniformWithConfiguration(20, 38, 2, 2);
    }
    copy.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    boolean wheelCreated = false;
    if (spin != null) {
      try {
        // Wheel segments cycle through accent, surfaceStrong, success and danger; the callback
        // updates the label, text and accessibility description once the spin ends.
        DrinkWheelView wheel = new DrinkWheelView(this, spin, new int[]{
          palette.accent, palette.surfaceStrong, palette.success, palette.danger
        }, palette.accent, palette.backgroundRaised, palette.text, () -> {
          label.setText("DRINK PICKED");
          value.setText(caption);
          overlay.setContentDescription(caption);
          overlay.announceForAccessibility(caption);
        });
        card.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f));
        wheelCreated = true;
      } catch (IllegalArgumentException ignored) { }
    }
    if (!wheelCreated) label.setText("DRINK PICKED");
    if (!wheelCreated) value.setText(caption);
    card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    cardParams.setMargins(dp(32), dp(24), dp(32), dp(24));
    overlay.addView(card, cardParams);
    overlay.setContentDescription(spin == null ? caption : "Drink wheel spinning");
    overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    drinkOverlay = overlay;
    // Added last so it sits above root and any score flight in the FrameLayout.
    screen.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    if (spin == null) overlay.announceForAccessibility(caption);
  }

  /**
   * Shows every entry sorted by ascending score and flags the lowest and highest scores. Only a
   * non-complete phase marks the session live, and an empty entry list returns after applying the
   * theme and leaves the board unchanged.
   */
  private void renderScoreCheck(JSONObject payload) {
    if (!"complete".equals(payload.optString("phase"))) session.live(SystemClock.elapsedRealtime());
    cancelResultSequence();
    applyPayloadTheme(payload);
    JSONArray entries = payload.optJSONArray("entries");
    if (entries == null || entries.length() == 0) return;
    int milestone = payload.optInt("milestone", 0);
    phase.setText("SCORE CHECK");
    headline.setText(milestone > 0
      ? "Scores at " + scoreFormat.format(milestone) + " — lowest to highest"
      : "Current scores — lowest to highest");
    scoreboard.removeAllViews();
    JSONArray ordered = new JSONArray();
    ArrayList<JSONObject> sortedEntries = new ArrayList<>();
    for (int index = 0; index < entries.length(); index += 1) {
      JSONObject entry = entries.optJSONObject(index);
      if (entry != null) sortedEntries.add(entry);
    }
    // Entries without a score sort as 0; the sort is stable, so equal scores keep payload order.
    Collections.sort(sortedEntries, (first, second) -> Long.compare(
      first.optLong("score", 0), second.optLong("score", 0)));
    if (sortedEntries.isEmpty()) return;
    long lowest = sortedEntries.get(0).optLong("score", 0);
    long highest = sortedEntries.get(sortedEntries.size() - 1).optLong("score", 0);
    for (int index = 0; index < sortedEntries.size(); index += 1) {
      JSONObject source = sortedEntries.get(index);
      JSONObject player = new JSONObject();
      try {
        player.put("number", source.optInt("number", index + 1));
        player.put("id", source.optString("id", ""));
        player.put("name", source.optString("name", "Player"));
        player.put("score", source.optLong("score", 0));
        // Flags are only set when scores differ; with all scores equal, say 500, 500 and 500, no
        // row is marked lowest or highest. Ties share the flag, so two players on the low score
        // are both marked.
        player.put("lowest", lowest != highest && source.optLong("score", 0) == lowest);
        player.put("highest", lowest != highest && source.optLong("score", 0) == highest);
      } catch (JSONException ignored) { }
      ordered.put(player);
    }
    addPlayerGrid(ordered, false);
    markLive();
  }

  /**
   * Clears the overlay and board and shows a large GAME OVER; reached from drink events and from
   * the lifecycle tick.
   */
  private void renderGameOver() {
    hideDrinkOverlay();
    scoreboard.removeAllViews();
    phase.setText("ALLENO");
    headline.setText("");
    TextView over = text("GAME OVER", 54, palette.accent, true);
    over.setGravity(Gravity.CENTER);
    over.setLetterSpacing(0.12f);
    scoreboard.addView(over, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
  }

  /**
   * Lays players out column by column in a weighted grid and rebuilds the id-to-score-view map as
   * cards are made.
   */
  private void addPlayerGrid(JSONArray players, boolean result) {
    playerScoreViews.clear();
    int count = players.length();
    // Column count grows with player count: up to 5 players use 1 column, 6–10 use 2, 11–18 use 3,
    // 19–28 use 4, 29–40 use 5, more use 6.
    int columns = count <= 5 ? 1 : count <= 10 ? 2 : count <= 18 ? 3 : count <= 28 ? 4 : count <= 40 ? 5 : 6;
    int rows = (count + columns - 1) / columns;
    LinearLayout grid = new LinearLayout(this);
    grid.setOrientation(LinearLayout.HORIZONTAL);
    for (int column = 0; column < columns; column += 1) {
      LinearLayout columnView = new LinearLayout(this);
      columnView.setOrientation(LinearLayout.VERTICAL);
      for (int row = 0; row < rows; row += 1) {
        // Column-major: with 7 players, 2 columns and 4 rows, column 0 holds indices 0–3 and
        // column 1 holds 4–6, and index 7 becomes an empty weighted spacer so rows line up.
        int index = column * rows + row;
        View cell;
        if (index >= count) {
          cell = new View(this);
          LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
          columnView.addView(cell, spacer);
          continue;
        }
        JSONObject player = players.optJSONObject(index);
        // A non-object entry is skipped without a spacer, so its column has one fewer weighted
        // cell than the others.
        if (player == null) continue;
        cell = playerCard(player, columns, rows, result);
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        cellParams.setMargins(dp(3), dp(3), dp(3), dp(3));
        columnView.addView(cell, cellParams);
      }
      grid.addView(columnView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
    scoreboard.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
  }

  /**
   * Builds one player row; the flags pick colours and a badge, and columns picks type sizes so
   * denser grids use smaller text.
   */
  private View playerCard(JSONObject player, int columns, int rows, boolean result) {
    boolean active = player.optBoolean("active");
    boolean winner = player.optBoolean("winner");
    boolean loser = player.optBoolean("loser");
    boolean highest = player.optBoolean("highest");
    boolean lowest = player.optBoolean("lowest");
    int fill = active ? palette.surfaceStrong : palette.surface;
    int stroke = active ? palette.accent : palette.border;
    // Winner and loser colours override the active-player colours; winner is checked first.
    if (winner) { fill = palette.accentMuted; stroke = palette.accent; }
    else if (loser) { fill = palette.dangerMuted; stroke = palette.danger; }
    // Score colour priority: winner accent, then loser or lowest in danger, then highest in
    // success, else plain text.
    int scoreColor = winner ? palette.accent : loser || lowest ? palette.danger : highest ? palette.success : palette.text;

    boolean compactHeight = columns > 2;
    // Result rows always use the largest sizes; otherwise 1 column gives 24/34, 2 gives 20/29, 3–4
    // give 16/23 and 5–6 give 13/18 for name/score.
    int nameSize = result ? 29 : columns == 1 ? 24 : columns == 2 ? 20 : columns <= 4 ? 16 : 13;
    int scoreSize = result ? 39 : columns == 1 ? 34 : columns == 2 ? 29 : columns <= 4 ? 23 : 18;
    int badge = columns <= 2 ? 42 : 34;
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(compactHeight ? 10 : 16), dp(3), dp(compactHeight ? 10 : 16), dp(3));
    card.setBackground(panel(fill, stroke, dp(17), active || result ? dp(2) : dp(1)));

    TextView number = text(String.valueOf(player.optInt("number", 0)), columns <= 2 ? 14 : 11, active ? palette.accent : palette.textMuted, true);
    number.setGravity(Gravity.CENTER);
    // A corner radius far larger than the badge makes the number badge a circle.
    number.setBackground(panel(palette.backgroundRaised, active ? palette.accent : palette.border, dp(999), dp(1)));
    LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(dp(badge), dp(badge));
    numberParams.rightMargin = dp(columns <= 2 ? 13 : 8);
    card.addView(number, numberParams);

    LinearLayout names = new LinearLayout(this);
    names.setOrientation(LinearLayout.VERTICAL);
    TextView name = text(player.optString("name", "Player"), nameSize, scoreColor, true);
    name.setSingleLine(true);
    names.addView(name);
    String badgeText = winner ? "★ WINNER" : loser ? "↓ LOWEST" : active ? "▶ UP NOW" : "";
    if (!badgeText.isEmpty()) {
      TextView status = text(badgeText, columns <= 2 ? 9 : 7, winner || active ? palette.accent : palette.danger, true);
      status.setLetterSpacing(0.11f);
      status.setPadding(0, dp(2), 0, 0);
      names.addView(status);
    }
    card.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView score = text(scoreFormat.format(player.optLong("score", 0)), scoreSize, scoreColor, true);
    // Rows without an id stay out of the map, so a score flight for them ends at the default spot.
    if (!player.optString("id").isEmpty()) playerScoreViews.put(player.optString("id"), score);
    score.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    // In a single column the score gets a fixed 230 dp box so scores line up at the right edge.
    card.addView(score, new LinearLayout.LayoutParams(columns == 1 ? dp(230) : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return card;
  }

  /**
   * Called after every grid render; the footer shows the device's local time of the update.
   */
  private void markLive() {
    connectionStatus.setText("LIVE  •  Scoreboard received");
    connectionStatus.setTextColor(palette.success);
    footer.setText("Updated " + timeFormat.format(new Date()));
  }

  private void hideDrinkOverlay() {
    if (drinkOverlay != null) {
      screen.removeView(drinkOverlay);
      drinkOverlay = null;
    }
  }

  /**
   * Closing the drink overlay is the only work it does.
   */
  private void cancelResultSequence() {
    hideDrinkOverlay();
  }

  /**
   * Stops any score flight: removes the delayed start, cancels and detaches the card, and forgets
   * both held states, then tells the coordinator so its own animation flag is reset.
   */
  private void clearScoreFlight() {
    if (pendingScoreFlight != null) handler.removeCallbacks(pendingScoreFlight);
    pendingScoreFlight = null;
    if (scoreFlight != null) {
      scoreFlight.animate().cancel();
      screen.removeView(scoreFlight);
      scoreFlight = null;
    }
    animatedDisplayState = null;
    deferredDisplayState = null;
    displayUpdates.cancelAnimation();
  }

  /**
   * Asks the coordinator what to do with a scoreboard or score-check payload. Fresh events carry
   * the payload's display session id, start time and revision; replays of a held state call
   * receiveAccepted without them.
   */
  private void handleDisplayState(String path, JSONObject payload, boolean alreadyAccepted) {
    JSONObject takenScore = payload.optJSONObject("recentScore");
    String gameId = payload.optString("gameId");
    int scoreCount = payload.optInt("scoreCount", 0);
    String scoreId = takenScore == null ? "" : takenScore.optString("id");
    DisplayUpdateCoordinator.Action action;
    if (alreadyAccepted) {
      action = displayUpdates.receiveAccepted(gameId, scoreCount, scoreId);
    } else {
      JSONObject state = payload.optJSONObject("displayState");
      action = displayUpdates.receive(
        gameId, scoreCount, scoreId,
        state == null ? "" : state.optString("sessionId"),
        state == null ? 0 : state.optLong("startedAt"),
        state == null ? 0 : state.optLong("revision"));
    }
    // IGNORE drops the payload entirely.
    if (action == DisplayUpdateCoordinator.Action.IGNORE) return;
    PendingDisplayState pendingState = new PendingDisplayState(path, payload);
    // During a flight, a state for the same score as the flying card replaces the one it will
    // render on landing; any other state waits in the single deferred slot.
    if (action == DisplayUpdateCoordinator.Action.DEFER) {
      if (displayUpdates.matchesAnimatedScore(gameId, scoreCount, scoreId)) {
        animatedDisplayState = pendingState;
      } else {
        deferredDisplayState = pendingState;
      }
      return;
    }
    // APPLY renders at once, and so does any action when the payload carries no recentScore, since
    // there is nothing to fly.
    if (action == DisplayUpdateCoordinator.Action.APPLY || takenScore == null) {
      renderDisplayState(pendingState);
      return;
    }
    // Any other action holds the state and flies the score card first; the state is rendered when
    // the card lands.
    animatedDisplayState = pendingState;
    showTakenScore(takenScore);
  }

  /**
   * Paths other than these two are dropped.
   */
  private void renderDisplayState(PendingDisplayState state) {
    if ("/scoreboard".equals(state.path)) renderScoreboard(state.body);
    else if ("/scorecheck".equals(state.path)) renderScoreCheck(state.body);
  }

  /**
   * Shows a large centred score card for 2 s, then flies and shrinks it onto the scored player's
   * row over 650 ms. On landing it renders the held state, tells the coordinator, pulses the new
   * score and replays any deferred state.
   */
  private void showTakenScore(JSONObject score) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(dp(30), dp(18), dp(30), dp(18));
    card.setBackground(panel(palette.backgroundRaised, palette.accent, dp(24), dp(2)));
    TextView name = text(score.optString("name", "Player"), 20, palette.textMuted, true);
    name.setGravity(Gravity.CENTER);
    card.addView(name);
    long value = score.optLong("score", 0);
    // A zero score shows the word PAPAO in the danger colour instead of +0.
    TextView number = text(value == 0 ? "PAPAO" : "+" + scoreFormat.format(value), 72, value == 0 ? palette.danger : palette.accent, true);
    number.setGravity(Gravity.CENTER);
    card.addView(number);
    scoreFlight = card;
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(380), dp(185), Gravity.CENTER);
    screen.addView(card, params);
    // Runs after the 2 s hold; positions are measured here rather than earlier so they reflect the
    // layout at flight time.
    pendingScoreFlight = () -> {
      // A card that was cleared or replaced during the hold no longer matches scoreFlight, so its
      // flight does not start.
      if (scoreFlight != card) return;
      pendingScoreFlight = null;
      TextView target = playerScoreViews.get(score.optString("playerId"));
      float endX = 0f;
      // With no mapped or attached target view, the card drifts 100 dp upward instead.
      float endY = -dp(100);
      if (target != null && target.isAttachedToWindow()) {
        int[] targetOnScreen = new int[2];
        int[] cardOnScreen = new int[2];
        target.getLocationOnScreen(targetOnScreen);
        card.getLocationOnScreen(cardOnScreen);
        // Translation is the gap between centres: a target centred at x 900 and a card centred at
        // x 640 give endX 260.
        endX = targetOnScreen[0] + target.getWidth() / 2f - cardOnScreen[0] - card.getWidth() / 2f;
        endY = targetOnScreen[1] + target.getHeight() / 2f - cardOnScreen[1] - card.getHeight() / 2f;
      }
      card.animate().translationX(endX).translationY(endY).scaleX(0.18f).scaleY(0.18f)
        .alpha(0.15f).setDuration(650).setInterpolator(new AccelerateDecelerateInterpolator())
        .withEndAction(() -> {
          // Checked again because the flight may have been cleared during the animation.
          if (scoreFlight != card) return;
          screen.removeView(card);
          scoreFlight = null;
          PendingDisplayState completedState = animatedDisplayState;
          animatedDisplayState = null;
          // The held state is rendered before the coordinator is told the animation has finished,
          // and it rebuilds the grid, so the pulse below finds the new score view.
          if (completedState != null) renderDisplayState(completedState);
          // The coordinator must learn the flight ended before the deferred state is replayed
          // below, or that state would be deferred again.
          displayUpdates.animationFinished();
          TextView landed = playerScoreViews.get(score.optString("playerId"));
          if (landed != null && landed.isAttachedToWindow()) {
            landed.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120)
              .withEndAction(() -> landed.animate().scaleX(1f).scaleY(1f).setDuration(180).start())
              .start();
          }
          // Replays as already accepted, so it may start a new flight for its own score.
          PendingDisplayState waiting = deferredDisplayState;
          deferredDisplayState = null;
          if (waiting != null) handleDisplayState(waiting.path, waiting.body, true);
        }).start();
    };
    // The 2 s hold lets viewers read the score before it moves.
    handler.postDelayed(pendingScoreFlight, 2000);
  }

  /**
   * Single entry point for both channels on the main thread; every event touches the session
   * first, so /presence, which has no branch here, still counts as activity.
   */
  private void dispatchEvent(String path, JSONObject payload) {
    session.touch(SystemClock.elapsedRealtime());
    if ("/clear".equals(path) || "/abandon".equals(path)) renderWaiting(true);
    else if ("/scoreboard".equals(path) && payload != null) handleDisplayState(path, payload, false);
    else if ("/scorecheck".equals(path) && payload != null) handleDisplayState(path, payload, false);
    else if ("/drink".equals(path) && payload != null) renderDrink(payload);
    else if ("/sound".equals(path) && payload != null) {
      // A sound without a themeId uses the last theme seen; SoundSequence receives a callback that
      // plays the file and reports when it is done.
      String sound = payload.optString("sound"), themeId = payload.optString("themeId", activeThemeId);
      sounds.request(sound, (finished) -> playSound(sound, themeId, finished));
    }
  }

  /**
   * Maps a sound name to a bundled asset and plays it. Unknown names fall back to the 1000-point
   * sound. The finished callback runs after playback completes, or at once if the asset cannot be
   * opened.
   */
  private void playSound(String sound, String themeId, Runnable finished) {
    String file;
    if ("score-1000".equals(sound)) file = "score-1000.wav";
    else if ("score-2000".equals(sound)) file = "score-2000.wav";
    else if ("five-ones".equals(sound)) file = "five-ones.wav";
    else if ("score-check".equals(sound)) file = "score-check.wav";
    else if ("papao".equals(sound)) file = "papao.wav";
    else file = "score-1000.wav";
    // Score-check and papao sounds are shared; the other sounds take a prefix for the crows and
    // freo themes, for example crows-score-2000.wav.
    if (!"score-check".equals(sound) && !"papao".equals(sound)) {
      if ("crows".equals(themeId)) file = "crows-" + file;
      else if ("freo".equals(themeId)) file = "freo-" + file;
    }
    // Only one player exists at a time; starting a sound stops the previous one.
    releasePlayer();
    try (AssetFileDescriptor descriptor = getAssets().openFd("sounds/" + file)) {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      // The completion listener frees the player before telling the sequence, so the next sound
      // starts with no player held.
      mediaPlayer.setOnCompletionListener((completed) -> { releasePlayer(); finished.run(); });
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (IOException ignored) {
      releasePlayer();
      finished.run();
    }
  }

  /**
   * Release errors are swallowed; the field is always nulled so later calls start fresh.
   */
  private void releasePlayer() {
    if (mediaPlayer != null) {
      try { mediaPlayer.release(); } catch (Exception ignored) { }
      mediaPlayer = null;
    }
  }

  /**
   * Accept loop on a pool thread; each connection is handled on its own task. A bind failure while
   * running shows an error in the status line.
   */
  private void startLocalServer() {
    executor.execute(() -> {
      try (ServerSocket socket = new ServerSocket()) {
        // Reuse-address lets the port bind again soon after an earlier socket on it was closed.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(PORT));
        // Published only after bind succeeds, so onDestroy closes a socket that is listening.
        serverSocket = socket;
        while (running) {
          Socket client = socket.accept();
          executor.execute(() -> handleClient(client));
        }
      } catch (IOException exception) {
        if (running) runOnUiThread(() -> {
          connectionStatus.setText("Local display server could not start");
          connectionStatus.setTextColor(palette.danger);
        });
      }
    });
  }

  /**
   * Serves one request per connection: parses the request line and headers, answers OPTIONS and
   * GET /health, and accepts POSTs of event JSON, which go to dispatchEvent on the main thread
   * before the 200 reply. IO and JSON errors close the connection without a reply.
   */
  private void handleClient(Socket socket) {
    try (Socket client = socket;
         BufferedInputStream input = new BufferedInputStream(client.getInputStream());
         BufferedOutputStream output = new BufferedOutputStream(client.getOutputStream())) {
      // Any read that stalls for 4 s throws and drops the client.
      client.setSoTimeout(4000);
      HttpRequestReader reader = new HttpRequestReader(input);
      String requestLine = reader.readLine();
      if (requestLine == null) return;
      String[] parts = requestLine.split(" ");
      if (parts.length < 2) { writeResponse(output, 400, "{\"error\":\"Bad request\"}"); return; }
      String method = parts[0].toUpperCase(Locale.US);
      // The query string is discarded, so /scoreboard?x=1 is routed as /scoreboard.
      String path = parts[1].split("\\?", 2)[0];
      Map<String, String> headers = new HashMap<>();
      String line;
      while ((line = reader.readLine()) != null && !line.isEmpty()) {
        int separator = line.indexOf(':');
        // Header names are lower-cased and trimmed; lines without a colon are skipped, and a
        // repeated name keeps its last value.
        if (separator > 0) headers.put(line.substring(0, separator).trim().toLowerCase(Locale.US), line.substring(separator + 1).trim());
      }
      // CORS preflight gets an empty 204 with the allow headers added by writeResponse.
      if ("OPTIONS".equals(method)) { writeResponse(output, 204, ""); return; }
      if ("GET".equals(method) && "/health".equals(path)) {
        writeResponse(output, 200, "{\"display\":\"AlleNo Display\",\"protocolVersion\":2}");
        return;
      }
      if ("POST".equals(method) && ("/clear".equals(path) || "/abandon".equals(path))) {
        runOnUiThread(() -> dispatchEvent(path, null));
        writeResponse(output, 200, "{\"ok\":true}");
        return;
      }
      // These paths need a JSON body; /clear and /abandon above need none.
      if ("POST".equals(method) && ("/scoreboard".equals(path) || "/scorecheck".equals(path) || "/drink".equals(path) || "/sound".equals(path) || "/presence".equals(path))) {
        int length = parseContentLength(headers.get("content-length"));
        // A missing, zero, negative or unparseable Content-Length is rejected with 413, the same
        // as one above 512 KiB.
        if (length <= 0 || length > MAX_BODY_BYTES) { writeResponse(output, 413, "{\"error\":\"Payload too large\"}"); return; }
        String body = new String(reader.readBody(length), StandardCharsets.UTF_8);
        JSONObject payload = new JSONObject(body);
        // Only protocol version 2 payloads are dispatched; anything else gets 422.
        if (payload.optInt("protocolVersion", 0) != 2) { writeResponse(output, 422, "{\"error\":\"Invalid event\"}"); return; }
        // The reply is written without waiting for the render to run.
        runOnUiThread(() -> dispatchEvent(path, payload));
        writeResponse(output, 200, "{\"ok\":true}");
        return;
      }
      writeResponse(output, 404, "{\"error\":\"Not found\"}");
    } catch (IOException | JSONException ignored) {
    }
  }

  /**
   * Long-poll loop against the relay. It creates a room to get a pairing code and bearer key,
   * polls for events after the last sequence seen, dispatches new ones in order, and sleeps 0.9 s
   * between polls. A 404 renews the room; other failures show an error and back off for 3 s.
   */
  private void startRelayClient() {
    executor.execute(() -> {
      String code = null;
      String displayToken = null;
      // Highest event sequence dispatched; reset to 0 with each new room so the new room's events
      // are not skipped.
      long sequence = 0;
      while (running) {
        try {
          if (code == null || displayToken == null) {
            // Room creation is unauthenticated; both code and key must parse or getString throws
            // and the loop backs off.
            HttpReply created = httpJson("POST", RELAY + "/v1/display/rooms", new JSONObject().put("protocolVersion", 1), null);
            if (created.status != 200) throw new IOException("Room creation failed");
            code = created.body.getString("code");
            displayToken = created.body.getString("displayKey");
            sequence = 0;
            // Splits the code after three characters, so ABC123 shows as ABC-123; a code shorter
            // than three characters throws and is handled as a failure.
            String displayCode = code.substring(0, 3) + "-" + code.substring(3);
            runOnUiThread(() -> serverCodeValue.setText(displayCode));
          }
          // The after parameter asks only for events newer than the last one handled.
          HttpReply events = httpJson("GET", RELAY + "/v1/display/rooms/" + code + "/events?after=" + sequence, null, displayToken);
          // A missing room clears the credentials so the next pass creates a fresh room and code.
          if (events.status == 404) { code = null; displayToken = null; runOnUiThread(() -> serverCodeValue.setText("Renewing…")); continue; }
          if (events.status != 200) throw new IOException("Relay polling failed");
          String displayCode = code.substring(0, 3) + "-" + code.substring(3);
          runOnUiThread(() -> { serverCodeValue.setText(displayCode); serverCodeValue.setTextColor(palette.accent); });
          JSONArray envelopes = events.body.optJSONArray("events");
          if (envelopes != null) {
            for (int index = 0; index < envelopes.length(); index += 1) {
              JSONObject envelope = envelopes.optJSONObject(index);
              if (envelope == null) continue;
              // An envelope without a sequence takes the current value, so the check below drops
              // it; replayed or out-of-order sequences are dropped the same way.
              long eventSequence = envelope.optLong("sequence", sequence);
              JSONObject event = envelope.optJSONObject("event");
              if (event == null || eventSequence <= sequence) continue;
              String path = event.optString("path");
              JSONObject payload = event.optJSONObject("body");
              runOnUiThread(() -> dispatchEvent(path, payload));
              // Updated after each dispatch, so a failure mid-batch resumes after the last event
              // handed on.
              sequence = eventSequence;
            }
          }
          // The paired notice only shows while the session is waiting, so it never overwrites a
          // live status.
          if (events.body.optBoolean("paired")) runOnUiThread(() -> {
            if (session.mode == DisplaySession.Mode.WAITING) {
              connectionStatus.setText("Server display paired");
              connectionStatus.setTextColor(palette.success);
            }
          });
          Thread.sleep(900);
        } catch (Exception exception) {
          // Any failure, including JSON errors, shows the error state; the code and key are kept,
          // so the next pass polls the same room.
          runOnUiThread(() -> { serverCodeValue.setText("Server unavailable"); serverCodeValue.setTextColor(palette.danger); });
          // An interrupt during the back-off, such as from shutdownNow, ends the thread and
          // restores the interrupt flag.
          try { Thread.sleep(3000); if (code == null) displayToken = null; }
          catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return; }
          runOnUiThread(() -> serverCodeValue.setTextColor(palette.accent));
        }
      }
    });
  }

  /**
   * Sends one JSON request with 6 s connect and 8 s read timeouts and a bearer token when given,
   * then parses the reply body for any status.
   */
  private HttpReply httpJson(String method, String url, JSONObject payload, String displayToken) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(8000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    if (displayToken != null) connection.setRequestProperty("Authorization", "Bearer " + displayToken);
    if (payload != null) {
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setFixedLengthStreamingMode(body.length);
      try (BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream())) { out.write(body); }
    }
    int status = connection.getResponseCode();
    // Error statuses read the error stream, so a relay error body is still parsed; a null stream
    // is treated as an empty object.
    InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
    // A reply that is not a JSON object throws JSONException, which the relay loop treats as a
    // failure.
    JSONObject body = new JSONObject(input == null ? "{}" : new String(readAll(input), StandardCharsets.UTF_8));
    connection.disconnect();
    return new HttpReply(status, body);
  }

  /**
   * Reads a stream to the end into memory and always closes it.
   */
  private byte[] readAll(InputStream input) throws IOException {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) >= 0) {
        output.write(buffer, 0, count);
        // Checked after each chunk, so reading stops once more than 512 KiB has arrived.
        if (output.size() > MAX_BODY_BYTES) throw new IOException("Response too large");
      }
      return output.toByteArray();
    } finally {
      if (input != null) input.close();
    }
  }

  /**
   * Returns 0 for an absent header and -1 for a non-numeric one; callers treat both as invalid.
   */
  private int parseContentLength(String value) {
    if (value == null) return 0;
    try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return -1; }
  }

  private byte[] readBody(InputStream input, int length) throws IOException {
    byte[] body = new byte[length];
    int offset = 0;
    while (offset < length) {
      int read = input.read(body, offset, length - offset);
      if (read < 0) throw new IOException("Unexpected end of request body");
      offset += read;
    }
    return body;
  }

  private String readLine(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int value;
    while ((value = input.read()) >= 0 && value != '\n') {
      if (value != '\r') output.write(value);
      if (output.size() > 8192) throw new IOException("Header line too long");
    }
    if (value < 0 && output.size() == 0) return null;
    return output.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * Writes a complete HTTP/1.1 response with a JSON body and flushes; Content-Length is the UTF-8
   * byte count of the body.
   */
  private void writeResponse(BufferedOutputStream output, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // Unlisted statuses get the reason phrase Error.
    String reason = status == 200 ? "OK" : status == 204 ? "No Content" : status == 400 ? "Bad Request" : status == 404 ? "Not Found" : status == 413 ? "Payload Too Large" : status == 422 ? "Unprocessable Entity" : "Error";
    // Allows any origin so browser clients on the network can post events; Connection: close
    // matches the one-request-per-socket handling.
    output.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nCache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: Content-Type\r\nAccess-Control-Allow-Methods: GET, POST, OPTIONS\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    output.write(bytes);
    output.flush();
  }

  /**
   * Called from onCreate and onResume so the shown address follows network changes; the null check
   * covers calls before the views exist.
   */
  private void updateAddress() {
    if (addressValue == null) return;
    String address = findLocalIpv4Address();
    addressValue.setText(address == null ? "Connect TV to Wi-Fi" : address + ":" + PORT);
  }

  /**
   * Scans interfaces that are up and not loopback for IPv4 addresses. The first site-local address
   * wins; if none is found, the last other IPv4 address seen is used. It returns null when there
   * is none or enumeration fails.
   */
  private String findLocalIpv4Address() {
    try {
      String fallback = null;
      for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!network.isUp() || network.isLoopback()) continue;
        for (InetAddress address : Collections.list(network.getInetAddresses())) {
          if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
          if (address.isSiteLocalAddress()) return address.getHostAddress();
          fallback = address.getHostAddress();
        }
      }
      return fallback;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Re-applied on create, resume and focus gain so bars hidden in immersive mode stay hidden after
   * dialogs or app switches.
   */
  private void hideSystemUi() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  /**
   * Shared label factory; size is in scaled pixels, and font padding is removed so stacked labels
   * sit tight.
   */
  private TextView text(String value, float size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(color);
    view.setTextSize(size);
    view.setIncludeFontPadding(false);
    view.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
    return view;
  }

  /**
   * Rounded rectangle with a border; radius and width are in pixels, so callers pass dp values.
   */
  private GradientDrawable panel(int fill, int stroke, int radius, int width) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(radius);
    drawable.setStroke(width, stroke);
    return drawable;
  }

  /**
   * Converts density-independent units to pixels, rounding; at density 2.0, dp(28) is 56.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Shows the package version with one trailing .0 dropped, so 1.4.0 becomes 1.4 and 2.0 becomes
   * 2; a missing or empty version reads current.
   */
  private String displayVersion() {
    try {
      String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      if (value == null || value.isEmpty()) return "current";
      return value.endsWith(".0") ? value.substring(0, value.length() - 2) : value;
    } catch (PackageManager.NameNotFoundException ignored) {
      return "current";
    }
  }

  /**
   * Status code and parsed JSON body of one relay request.
   */
  private static final class HttpReply {
    final int status;
    final JSONObject body;
    HttpReply(int status, JSONObject body) { this.status = status; this.body = body; }
  }

  /**
   * A display event held for later: the path picks the renderer and the body is the event payload.
   */
  private static final class PendingDisplayState {
    final String path;
    final JSONObject body;

    PendingDisplayState(String path, JSONObject body) {
      this.path = path;
      this.body = body;
    }
  }

  /**
   * Twelve display colours; instances are never changed, and a theme change builds a new one.
   */
  private static final class Palette {
    final int background, backgroundRaised, surface, surfaceStrong, border;
    final int text, textMuted, accent, accentMuted, success, danger, dangerMuted;

    Palette(int background, int backgroundRaised, int surface, int surfaceStrong,
            int border, int text, int textMuted, int accent, int accentMuted,
            int success, int danger, int dangerMuted) {
      this.background = background; this.backgroundRaised = backgroundRaised;
      this.surface = surface; this.surfaceStrong = surfaceStrong; this.border = border;
      this.text = text; this.textMuted = textMuted; this.accent = accent;
      this.accentMuted = accentMuted; this.success = success; this.danger = danger;
      this.dangerMuted = dangerMuted;
    }

    /**
     * Built-in dark theme used until a payload supplies a theme.
     */
    static Palette defaults() {
      return new Palette(
        Color.rgb(29, 16, 21), Color.rgb(39, 20, 27), Color.rgb(50, 24, 32), Color.rgb(66, 33, 42), Color.rgb(105, 51, 59),
        Color.rgb(246, 232, 200), Color.rgb(201, 187, 163), Color.rgb(236, 173, 72), Color.rgb(58, 41, 25),
        Color.rgb(86, 214, 167), Color.rgb(255, 114, 111), Color.rgb(74, 37, 45)
      );
    }

    /**
     * Builds a palette from a theme object, taking each colour from the fallback when its key is
     * missing or unparseable, so themes layer on the current palette.
     */
    static Palette from(JSONObject theme, Palette fallback) {
      return new Palette(
        color(theme, "background", fallback.background), color(theme, "backgroundRaised", fallback.backgroundRaised),
        color(theme, "surface", fallback.surface), color(theme, "surfaceStrong", fallback.surfaceStrong),
        color(theme, "border", fallback.border), color(theme, "text", fallback.text),
        color(theme, "textMuted", fallback.textMuted), color(theme, "accent", fallback.accent),
        color(theme, "accentMuted", fallback.accentMuted), color(theme, "success", fallback.success),
        color(theme, "danger", fallback.danger), color(theme, "dangerMuted", fallback.dangerMuted)
      );
    }

    /**
     * Accepts any string Color.parseColor accepts; any exception yields the fallback.
     */
    private static int color(JSONObject theme, String key, int fallback) {
      try { return Color.parseColor(theme.optString(key)); } catch (Exception ignored) { return fallback; }
    }
  }
}
