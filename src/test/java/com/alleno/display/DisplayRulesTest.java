/*
 * Checks the display's rules directly on DisplaySession, DisplayUpdateCoordinator, SoundSequence
 * and HttpRequestReader, without an activity or Robolectric. Each test feeds one object a scripted
 * series of calls with explicit millisecond times or counts and asserts each answer in order. This
 * makes the expected timings, orderings and limits readable as traces. The helper at the end wraps
 * a string as the byte stream the request reader parses.
 */
package com.alleno.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alleno.display.DisplayUpdateCoordinator.Action;
import com.alleno.display.DisplaySession.Mode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

/** The rules that the display rests on, where the tests through MainActivity do not reach them. */
public class DisplayRulesTest {
  @Test public void sessionKeepsGameOverFor300SecondsWhileInContact() {
    DisplaySession session = new DisplaySession();
    assertTrue(session.finish("g", 0));
    assertFalse(session.finish("g", 5_000));
    assertEquals(Mode.GAME_OVER, session.tick(10_000));
    // The rule hangs on this drink and the touches after it: with a touch every 15,000 ms up to
    // 295,000, the mode stays GAME_OVER, and by 310,000 it is back to WAITING.
    session.drink(12_000);
    for (long now = 15_000; now < 310_000; now += 15_000) {
      session.touch(now);
      assertEquals(Mode.GAME_OVER, session.tick(now));
    }
    assertEquals(Mode.WAITING, session.tick(310_000));

    session.live(400_000);
    // The boundary is exact: 401,000 + 300,000 = 701,000, so a touch at 700,999 still shows
    // GAME_OVER and the tick at 701,000 gives WAITING.
    session.drink(401_000);
    session.touch(700_999);
    assertEquals(Mode.GAME_OVER, session.tick(700_999));
    assertEquals(Mode.WAITING, session.tick(701_000));
  }

  /**
   * Trace: count 1 has nothing before it; 2 with "b" is new; 4 skips 3; 5 repeats score "c"; 6 has
   * an empty score; 7 with "d" follows 6 and is new again; game "h" starts over, so its first
   * count is not a new score.
   */
  @Test public void newScoreNeedsTheNextCountAndAnotherScore() {
    DisplaySession session = new DisplaySession();
    assertFalse(session.newScore("g", 1, "a"));
    assertTrue(session.newScore("g", 2, "b"));
    assertFalse(session.newScore("g", 4, "c"));
    assertFalse(session.newScore("g", 5, "c"));
    assertFalse(session.newScore("g", 6, ""));
    assertTrue(session.newScore("g", 7, "d"));
    assertFalse(session.newScore("h", 8, "e"));
  }

  /**
   * Arguments after the score are session id, start time and revision. At start time 100, session
   * "r" with revision 9 is ignored while "t" with revision 1 applies. Start time 99 loses to 100,
   * an all-empty state applies, and start time 101 applies.
   */
  @Test public void coordinatorDropsOlderVersions() {
    DisplayUpdateCoordinator updates = new DisplayUpdateCoordinator(new DisplaySession());
    assertEquals(Action.APPLY, updates.receive("g", 0, "", "s", 100, 5));
    assertEquals(Action.IGNORE, updates.receive("g", 0, "", "s", 100, 5));
    assertEquals(Action.IGNORE, updates.receive("g", 0, "", "r", 100, 9));
    assertEquals(Action.APPLY, updates.receive("g", 0, "", "t", 100, 1));
    assertEquals(Action.IGNORE, updates.receive("g", 0, "", "u", 99, 1));
    assertEquals(Action.APPLY, updates.receive("g", 0, "", "", 0, 0));
    assertEquals(Action.APPLY, updates.receive("g", 0, "", "a", 101, 1));
  }

  /**
   * Only one score animates at a time. A score that arrives meanwhile is deferred and animates
   * once animationFinished is called. After cancelAnimation the same score applies without a
   * fly-in.
   */
  @Test public void coordinatorDefersUpdatesDuringAnAnimation() {
    DisplayUpdateCoordinator updates = new DisplayUpdateCoordinator(new DisplaySession());
    assertEquals(Action.APPLY, updates.receiveAccepted("g", 1, "a"));
    assertEquals(Action.ANIMATE, updates.receiveAccepted("g", 2, "b"));
    assertEquals(Action.DEFER, updates.receiveAccepted("g", 3, "c"));
    assertTrue(updates.matchesAnimatedScore("g", 2, "b"));
    assertFalse(updates.matchesAnimatedScore("g", 3, "c"));
    updates.animationFinished();
    assertEquals(Action.ANIMATE, updates.receiveAccepted("g", 3, "c"));
    updates.cancelAnimation();
    assertFalse(updates.matchesAnimatedScore("g", 3, "c"));
    assertEquals(Action.APPLY, updates.receiveAccepted("g", 3, "c"));
  }

  @Test public void soundSequenceDropsLowerSoundsAndParksTheBell() {
    SoundSequence sequence = new SoundSequence();
    List<String> started = new ArrayList<>();
    List<Runnable> finish = new ArrayList<>();
    // Each fake playback records its name when started and keeps its finish callback, so index N
    // in finish is the Nth sound started.
    Function<String, SoundSequence.Playback> play = (name) -> (onFinished) -> {
      started.add(name);
      finish.add(onFinished);
    };
    sequence.request("five-ones", play.apply("five-ones"));
    sequence.request("papao", play.apply("papao"));
    sequence.request("score-check", play.apply("bell"));
    sequence.request("five-ones", play.apply("again"));
    finish.get(0).run();
    assertEquals(List.of("five-ones", "again"), started);
    finish.get(1).run();
    assertEquals(List.of("five-ones", "again", "bell"), started);
    sequence.request("score-check", play.apply("second bell"));
    sequence.request("score-2000", play.apply("last"));
    sequence.cancel();
    // Index 3 is "last"; after cancel the parked second bell never starts, and the papao requested
    // next starts at once.
    finish.get(3).run();
    sequence.request("papao", play.apply("papao"));
    assertEquals(List.of("five-ones", "again", "bell", "last", "papao"), started);
  }

  @Test public void readerReadsLinesWithinTheirLimits() throws IOException {
    // A stray "\r" before the line end is dropped, and a final line with no newline is still
    // returned before null marks the end.
    HttpRequestReader reader = reader("GET / HTTP/1.1\r\nA: 1\r\r\nlast");
    assertEquals("GET / HTTP/1.1", reader.readLine());
    assertEquals("A: 1", reader.readLine());
    assertEquals("last", reader.readLine());
    assertNull(reader.readLine());

    // Forty header lines are allowed and the 41st throws. A single line of 4,097 characters
    // throws. Five lines of 4,000 characters pass the per-line limit, but the fifth crosses the
    // reader's total limit.
    HttpRequestReader many = reader("H: v\n".repeat(41));
    for (int line = 0; line < 40; line++) assertEquals("H: v", many.readLine());
    assertThrows(IOException.class, many::readLine);
    assertThrows(IOException.class, () -> reader("x".repeat(4097) + "\n").readLine());
    HttpRequestReader large = reader(("x".repeat(4000) + "\n").repeat(5));
    for (int line = 0; line < 4; line++) large.readLine();
    assertThrows(IOException.class, large::readLine);
  }

  @Test public void readerReadsBodiesWithinTheirLimits() throws IOException {
    // The brackets inside the quoted string do not count as nesting, so 12 levels pass; one more
    // level, a zero length, a length over 512 KiB, or a length larger than the bytes present each
    // throw.
    String deepest = "[".repeat(12) + "\"[[{{\"" + "]".repeat(12);
    assertArrayEquals(deepest.getBytes(StandardCharsets.UTF_8), reader(deepest).readBody(deepest.length()));
    assertThrows(IOException.class, () -> reader("[" + deepest + "]").readBody(deepest.length() + 2));
    assertThrows(IOException.class, () -> reader("{}").readBody(0));
    assertThrows(IOException.class, () -> reader("{}").readBody(512 * 1024 + 1));
    assertThrows(IOException.class, () -> reader("{}").readBody(3));
  }

  private static HttpRequestReader reader(String text) {
    return new HttpRequestReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }
}
