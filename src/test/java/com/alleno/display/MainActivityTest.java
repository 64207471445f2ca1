package com.alleno.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import relay.RelayStub;

/** What the display does, each through MainActivity as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final int RELAY_PORT = URI.create(System.getProperty("alleno.relay")).getPort();
  /**
   * Shared by every test; the relay test stops it and replaces it with a fresh instance on the
   * same port.
   */
  private static HttpServer relay;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @BeforeClass public static void startRelay() throws IOException {
    relay = RelayStub.start(RELAY_PORT);
  }

  @AfterClass public static void stopRelay() {
    relay.stop(0);
  }

  @Before public void start() throws Exception {
    // Paused frames only advance when the main looper's clock is idled, so animations progress
    // with idle instead of jumping to their end.
    ShadowChoreographer.setPaused(true);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Once the server listens, destroying the activity closes it for the next test.
    http("GET /health HTTP/1.1\r\n\r\n");
  }

  @After public void stop() {
    controller.pause().stop().destroy();
  }

  /**
   * Index 4 is the address line: an IPv4 address with port 8735, or the Wi-Fi hint when the
   * machine has no address.
   */
  @Test public void startShowsWaitingScreenAndServesHealth() throws Exception {
    List<String> texts = texts();
    assertTrue(texts.containsAll(List.of("AlleNo Display", "SAME WI-FI ADDRESS", "SERVER PAIRING CODE",
        "READY", "Waiting for a game", "Connect from AlleNo")));
    assertTrue(texts.get(4), texts.get(4).matches("\\d+\\.\\d+\\.\\d+\\.\\d+:8735|Connect TV to Wi-Fi"));
    assertTrue(texts.contains("Downloads & updates: downloads.example  •  Version 1"));
    String reply = http("GET /health HTTP/1.1\r\n\r\n");
    assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
    assertTrue(reply.endsWith("{\"display\":\"AlleNo Display\",\"protocolVersion\":2}"));
    // Closed at once, before its server has bound, the display still frees the port for the next start.
    controller.pause().stop().destroy();
    // Forty activities created and destroyed 100 ms apart, each likely closing before its server
    // binds; the fresh one after them must still bind port 8735 without showing the start error.
    for (int start = 0; start < 40; start++) {
      Robolectric.buildActivity(MainActivity.class).create().destroy();
      Thread.sleep(100);
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    Thread.sleep(500);
    idle(50);
    assertFalse(texts().contains("Local display server could not start"));
    assertTrue(http("GET /health HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200"));
  }

  @Test public void titleOpensDownloadsDialog() {
    clickText("AlleNo Display");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Downloads & updates", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://downloads.example/#display", opened.getDataString());

    // With no app to take the address, a second dialog points at the phone.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    clickText("Downloads & updates: downloads.example  •  Version 1");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    assertEquals("Open downloads.example on your phone to download either APK.",
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  @Test public void localApiAnswersByRule() throws Exception {
    String options = http("OPTIONS /scoreboard HTTP/1.1\r\n\r\n");
    assertTrue(options, options.startsWith("HTTP/1.1 204") && options.contains("Access-Control-Allow-Origin: *"));
    // A request line with no path gives 400, and a POST with no Content-Length gives 413.
    assertTrue(http("GET /nope HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
    assertTrue(http("GET\r\n\r\n").startsWith("HTTP/1.1 400"));
    assertTrue(http("POST /scoreboard HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 413"));
    assertTrue(post("/scoreboard", "{\"protocolVersion\":1}").startsWith("HTTP/1.1 422"));
    String deep = "[".repeat(13) + "]".repeat(13);
    // Thirteen levels of nesting exceed the reader's limit of 12, so the server closes the socket
    // with no reply and the screen stays on waiting.
    assertEquals("", post("/scoreboard", "{\"protocolVersion\":2,\"players\":" + deep + "}"));
    idle(100);
    assertTrue(texts().contains("Waiting for a game"));
  }

  @Test public void scoreboardShowsPlayersLive() throws Exception {
    post("/scoreboard", "{\"protocolVersion\":2,\"gameId\":\"g\",\"phaseLabel\":\"ROUND 3\",\"headline\":\"Ana to roll\","
        + "\"players\":[" + player("a", "Ana", 4500, "\"number\":1,\"active\":true") + "," + player("b", "Ben", 3000, "\"number\":2") + "]}");
    idle(100);
    // The first seven texts are the header, status and pairing card, so the board starts at index
    // 7; scores show with grouping commas.
    assertEquals(List.of("ROUND 3", "Ana to roll", "1", "Ana", "▶ UP NOW", "4,500", "2", "Ben", "3,000"),
        texts().subList(7, 16));
    assertEquals("LIVE  •  Scoreboard received", texts().get(2));
    assertTrue(texts().get(16).matches("Updated \\d\\d:\\d\\d:\\d\\d"));
  }

  @Test public void finalResultThenGameOverThenWaiting() throws Exception {
    post("/scoreboard", "{\"protocolVersion\":2,\"gameId\":\"g\",\"phase\":\"complete\",\"players\":["
        + player("a", "Ana", 10000, "\"winner\":true") + "," + player("c", "Cy", 6000, "") + ","
        + player("b", "Ben", 1000, "\"loser\":true") + "]}");
    idle(100);
    List<String> result = texts();
    // In a complete game only the winner and the loser are shown, so the middle player Cy is
    // absent.
    assertTrue(result.containsAll(List.of("FINAL RESULT", "★ Ana won  •  ↓ Ben lowest", "Ana", "Ben")));
    assertFalse(result.contains("Cy"));
    // After about 10.5 s the final result gives way to GAME OVER, and 10 s later, with no drink or
    // contact, to waiting.
    idle(10_500);
    assertTrue(texts().contains("GAME OVER"));
    idle(10_000);
    assertTrue(texts().contains("Waiting for a game"));
  }

  @Test public void newScoreFliesInBeforeTheUpdateApplies() throws Exception {
    LongFunction<String> players = ben -> "\"players\":[" + player("a", "Ana", 500, "") + "," + player("b", "Ben", ben, "") + "]}";
    post("/scoreboard", "{\"protocolVersion\":2,\"gameId\":\"g\",\"scoreCount\":1,"
        + "\"displayState\":{\"sessionId\":\"s\",\"startedAt\":100,\"revision\":1}," + players.apply(0));
    idle(100);
    post("/scoreboard", "{\"protocolVersion\":2,\"gameId\":\"g\",\"scoreCount\":2,"
        + "\"recentScore\":{\"id\":\"r2\",\"playerId\":\"b\",\"name\":\"Ben\",\"score\":1000},"
        + "\"displayState\":{\"sessionId\":\"s\",\"startedAt\":100,\"revision\":2}," + players.apply(1000));
    // About a second after the second post the "+1,000" fly-in shows while Ben's board score still
    // reads 0. By 2.8 s the fly-in is gone and the board reads 1,000.
    idle(1000);
    assertTrue(texts().containsAll(List.of("+1,000", "0")));
    assertFalse(texts().contains("1,000"));
    idle(1800);
    assertFalse(texts().contains("+1,000"));
    assertTrue(texts().contains("1,000"));

    // A stale revision of the same display session changes nothing.
    post("/scoreboard", "{\"protocolVersion\":2,\"gameId\":\"g\",\"scoreCount\":2,"
        + "\"displayState\":{\"sessionId\":\"s\",\"startedAt\":100,\"revision\":1}," + players.apply(7));
    idle(100);
    assertTrue(texts().contains("1,000"));
  }

  @Test public void scoreCheckListsLowestToHighest() throws Exception {
    post("/scorecheck", "{\"protocolVersion\":2,\"milestone\":5000,\"entries\":["
        + player("a", "Ana", 5200, "") + "," + player("b", "Ben", 3000, "") + "," + player("c", "Cy", 4100, "") + "]}");
    idle(100);
    assertEquals(List.of("SCORE CHECK", "Scores at 5,000 — lowest to highest", "1", "Ben", "3,000",
        "2", "Cy", "4,100", "3", "Ana", "5,200"), texts().subList(7, 18));
    // Lowest entry in red, highest in green: (255, 114, 111) and (86, 214, 167).
    assertEquals(Color.rgb(255, 114, 111), textView("3,000").getCurrentTextColor());
    assertEquals(Color.rgb(86, 214, 167), textView("5,200").getCurrentTextColor());
  }

  @Test public void drinkWheelSpinsToTheCaption() throws Exception {
    post("/drink", "{\"protocolVersion\":2,\"drink\":\"cider\",\"loserName\":\"Ben\",\"spin\":{"
        + "\"options\":[\"beer\",\"cider\"],\"selectedIndex\":1,\"durationMs\":1000}}");
    // With durationMs 1000 the wheel is still spinning at 300 ms, and by 1,800 ms the caption
    // shows. An empty options list shows the caption without a spin.
    idle(300);
    assertTrue(texts().containsAll(List.of("GAME OVER", "DRINK WHEEL", "Spinning…")));
    idle(1500);
    assertTrue(texts().containsAll(List.of("DRINK PICKED", "A round of cider on Ben")));

    post("/drink", "{\"protocolVersion\":2,\"drink\":\"gin\",\"loserName\":\"Cy\",\"spin\":{\"options\":[]}}");
    idle(100);
    assertTrue(texts().containsAll(List.of("DRINK PICKED", "A round of gin on Cy")));
  }

  @Test public void soundsPlayByPriorityAndTheBellReturns() throws Exception {
    List<String> played = new ArrayList<>();
    // Reuses the host's speaker hook, so each started MediaPlayer adds its asset file name; assets
    // play for their byte length at 8,000 bytes a second.
    DisplayHost.speaker(activity.getAssets(), played::add);
    post("/sound", "{\"protocolVersion\":2,\"sound\":\"score-check\"}");
    idle(100);
    post("/sound", "{\"protocolVersion\":2,\"sound\":\"score-1000\",\"themeId\":\"freo\"}");
    idle(100);
    // The themed milestone sound plays after the bell, and once it ends the bell plays again.
    // "boing" adds no entry.
    assertEquals(List.of("score-check.wav", "freo-score-1000.wav"), played);
    idle(500);
    post("/sound", "{\"protocolVersion\":2,\"sound\":\"boing\"}");
    idle(500);
    assertEquals(List.of("score-check.wav", "freo-score-1000.wav", "score-check.wav"), played);
  }

  @Test public void clearAndAbandonBringWaitingBack() throws Exception {
    for (String path : List.of("/clear", "/abandon")) {
      post("/scoreboard", "{\"protocolVersion\":2,\"players\":[" + player("a", "Ana", 1, "") + "]}");
      idle(100);
      assertTrue(texts().contains("Ana"));
      http("POST " + path + " HTTP/1.1\r\n\r\n");
      idle(100);
      assertTrue(path, texts().contains("Waiting for a game"));
    }
  }

  @Test public void relayPairsAndDeliversEachEventOnce() throws Exception {
    String code = await(this::pairingCode);
    assertEquals(200, relayPost(code, "{\"path\":\"/presence\",\"body\":{\"protocolVersion\":2}}"));
    await(() -> texts().contains("Server display paired") ? "" : null);
    // The first phone event is the presence, so this scoreboard is the room's second event; the
    // display must show it once and not replay it after the local clear.
    relayPost(code, "{\"path\":\"/scoreboard\",\"body\":{\"protocolVersion\":2,\"players\":[" + player("a", "Ana", 2500, "") + "]}}");
    await(() -> texts().contains("LIVE  •  Scoreboard received") ? "" : null);
    assertTrue(texts().contains("Ana"));
    http("POST /clear HTTP/1.1\r\n\r\n");
    // Later polls dispatch nothing again, and the waiting display shows that it is paired.
    await(() -> texts().contains("Server display paired") ? "" : null);
    assertFalse(texts().contains("Ana"));

    // A restarted relay knows no room: the display makes a new one.
    relay.stop(0);
    relay = RelayStub.start(RELAY_PORT);
    await(() -> pairingCode() != null && !pairingCode().equals(code) ? "" : null);
    assertEquals(404, relayPost(code, "{\"path\":\"/clear\"}"));
  }

  /** The room code on the pairing card, without its dash, or null while there is none. */
  private String pairingCode() {
    String shown = texts().get(6);
    // The relay's six-character code is shown split as three and three; anything else, such as a
    // placeholder, gives null.
    return shown.matches("\\w{3}-\\w{3}") ? shown.replace("-", "") : null;
  }

  /** Keeps the clock moving with real time until found gives a value; fails after 15 seconds. */
  private String await(Supplier<String> found) throws InterruptedException {
    // 300 steps of 50 ms of sleep plus 50 ms of clock give the 15-second limit.
    for (int step = 0; step < 300; step++) {
      Thread.sleep(50);
      idle(50);
      String value = found.get();
      if (value != null) return value;
    }
    throw new AssertionError("Not shown: " + texts());
  }

  /** Posts an event to a relay room, as a phone does. */
  private static int relayPost(String code, String event) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        "http://127.0.0.1:" + RELAY_PORT + "/v1/rooms/" + code + "/events").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) { out.write(event.getBytes(StandardCharsets.UTF_8)); }
    return connection.getResponseCode();
  }

  private static String player(String id, String name, long score, String extra) {
    // extra is spliced in raw after a comma, so callers pass ready JSON members such as
    // "\"winner\":true", or "" for none.
    return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"score\":" + score + (extra.isEmpty() ? "" : "," + extra) + "}";
  }

  private TextView textView(String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches by case-insensitive containment, so the first view in tree order
    // whose text contains the string is returned.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return (TextView) found.get(0);
  }

  private List<String> texts() {
    return DisplayHost.visibleTexts(activity.getWindow().getDecorView());
  }

  private void clickText(String text) {
    // Idling before and after lets layout settle and the click handler's posted work run.
    idle(100);
    textView(text).performClick();
    idle(100);
  }

  /** Moves the clock in frame-sized steps, so animations run as they would on screen. */
  private void idle(long millis) {
    // Rounds up to whole 50 ms steps: idle(30) moves 50 ms, idle(10_500) moves 210 steps.
    for (long step = 0; step < millis; step += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  private static String post(String path, String json) throws Exception {
    // Content-Length counts UTF-8 bytes, not characters, since names and texts may hold non-ASCII
    // symbols.
    return http("POST " + path + " HTTP/1.1\r\nContent-Length: " + json.getBytes(StandardCharsets.UTF_8).length
        + "\r\n\r\n" + json);
  }

  /** Sends a raw request to the display's own server, once it listens, and returns the reply. */
  private static String http(String request) throws Exception {
    // Retries refused connections every 100 ms, 52 attempts in all, which covers a server that is
    // still binding.
    for (int attempt = 0; ; attempt++) {
      try (Socket socket = new Socket("127.0.0.1", 8735)) {
        socket.setSoTimeout(15000);
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Half-closing marks the end of the request, so a request cut short reaches the server as
        // end of stream rather than a stall. transferTo then reads until the server closes, and
        // the 15-second timeout bounds a reply that never comes.
        socket.shutdownOutput();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        in.transferTo(reply);
        return reply.toString(StandardCharsets.UTF_8);
      } catch (IOException refused) {
        if (attempt > 50) throw refused;
        Thread.sleep(100);
      }
    }
  }
}
