/*
 * Checks that a Poller runs its PollAgent's tasks: repeatedly at a 50 ms period, or exactly once
 * when scheduled for a past time on another day. Each agent shares the test's AtomicInteger, so
 * counts carry across pollers.
 */
package org.mitre.jsip.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class PollerTest {

  static PollAgent counting(AtomicInteger runs) {
    PollAgent agent = new PollAgent();
    agent.addTask(() -> runs.incrementAndGet());
    // The null task follows the counter; the assertions count only the counter's runs.
    agent.addTask(null);
    return agent;
  }

  @Test
  public void fixedRate() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    Poller poller = new Poller(counting(runs), 50);
    Thread.sleep(400);
    poller.cancel();
    // A 400 ms sleep at 50 ms fits up to 8 runs; requiring only 3 leaves room for timer delay.
    assertTrue(runs.get() >= 3, "ran " + runs.get());
    // then a time on another day
    poller = new Poller(counting(runs), 50);
    // 2 * 24 * 3600 * 1000L is 172,800,000 ms, two days back; the long factor keeps the product
    // from overflowing int.
    poller.schedule(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
    poller.cancel();
  }

  @Test
  public void scheduledTime() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    Poller poller = new Poller(counting(runs));
    // the same day as the last event: ignored
    poller.schedule(new Date());
    Thread.sleep(300);
    assertEquals(0, runs.get());
    // another day, already past: runs at once, and once
    poller.schedule(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
    Thread.sleep(300);
    assertEquals(1, runs.get());
    poller.cancel();
  }
}
