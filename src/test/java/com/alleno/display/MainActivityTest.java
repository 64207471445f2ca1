package com.alleno.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the display, each through MainActivity as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After public void stop() {
    controller.pause().stop().destroy();
  }

  @Test public void startShowsWaitingScreenAndServesHealth() throws Exception {
    List<String> texts = texts();
    assertTrue(texts.containsAll(List.of("AlleNo Display", "SAME WI-FI ADDRESS", "SERVER PAIRING CODE",
        "READY", "Waiting for a game", "Connect from AlleNo")));
    assertTrue(texts.get(4), texts.get(4).matches("\\d+\\.\\d+\\.\\d+\\.\\d+:8735|Connect TV to Wi-Fi"));
    assertTrue(texts.contains("Downloads & updates: downloads.example  •  Version 1"));
    String reply = http("GET /health HTTP/1.1\r\n\r\n");
    assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
    assertTrue(reply.endsWith("{\"display\":\"AlleNo Display\",\"protocolVersion\":2}"));
  }

  @Test public void titleOpensDownloadsDialog() {
    clickText("AlleNo Display");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Downloads & updates", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://downloads.example/#display", opened.getDataString());

    // With no app to take the address, a second dialog points at the phone.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    clickText("Downloads & updates: downloads.example  •  Version 1");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    assertEquals("Open downloads.example on your phone to download either APK.",
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  private List<String> texts() {
    return DisplayHost.visibleTexts(activity.getWindow().getDecorView());
  }

  private void clickText(String text) {
    idle(0);
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
    idle(0);
  }

  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Sends a raw request to the display's own server, once it listens, and returns the reply. */
  static String http(String request) throws Exception {
    for (int attempt = 0; ; attempt++) {
      try (Socket socket = new Socket("127.0.0.1", 8735)) {
        socket.setSoTimeout(15000);
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.flush();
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
