/*
 * Tests EventUtil's named events: listeners registered by instance or class and method name,
 * synchronous trigger, posting to another thread, and waitFor with resetEvent used as a signal.
 */
package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EventUtilTest {
    /**
     * Synchronized because posted events call listeners from another thread.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static class Listener {
        public void onEvent(Map<String, Object> args) {
            // Records the listen and trigger values plus the name of the thread that ran it.
            calls.add(args.get(EventUtil.listenparam) + "/" + args.get(EventUtil.triggerparam) + "@"
                + Thread.currentThread().getName());
        }
    }

    public static class StaticListener {
        public static void onEvent(Map<String, Object> args) {
            calls.add("static " + args.get(EventUtil.listenparam) + "/" + args.get(EventUtil.triggerparam));
        }
    }

    @Test
    void listenersAreRegisteredReplacedRemovedAndTriggered() {
        calls.clear();
        Listener ins = new Listener();
        EventUtil.on("j15", ins, "onEvent", "p1");
        EventUtil.on("j15", StaticListener.class, "onEvent", "s");
        // Registering the same instance again replaces "p1" with "p2"; the expected order shows
        // the static listener now runs before it.
        EventUtil.on("j15", ins, "onEvent", "p2");
        EventUtil.trigger("j15", "t1");
        EventUtil.off("j15", StaticListener.class);
        EventUtil.trigger("j15", "t2");
        // off with null removes every listener, so t3 records nothing.
        EventUtil.off("j15", null);
        EventUtil.trigger("j15", "t3");
        String me = Thread.currentThread().getName();
        // The thread name check shows trigger calls listeners on the caller's thread.
        assertEquals(Arrays.asList("static s/t1", "p2/t1@" + me, "p2/t2@" + me), calls);
    }

    @Test
    void waitForTimesOutSeesTriggerAndResets() throws Exception {
        // No trigger within 100 ms gives false.
        assertFalse(EventUtil.waitFor("j16", 100));
        Runnable later = () -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            EventUtil.trigger("j16", null);
        };
        new Thread(later).start();
        assertTrue(EventUtil.waitFor("j16", 5000));
        // The event stays signalled after a wait until resetEvent clears it.
        assertTrue(EventUtil.waitFor("j16", 10));
        EventUtil.resetEvent("j16");
        assertFalse(EventUtil.waitFor("j16", 10));

        // a negative timeout waits until the trigger
        new Thread(later).start();
        assertTrue(EventUtil.waitFor("j16", -1));
    }

    @Test
    void postTriggersOnTheWorkerUntilClosed() throws Exception {
        calls.clear();
        EventUtil.on("j17", new Listener(), "onEvent", "p");
        EventUtil.post("j17", "a");
        assertTrue(EventUtil.waitFor("j17", 5000));
        // Reset between posts so each waitFor sees only the next trigger.
        EventUtil.resetEvent("j17");
        EventUtil.post("j17", "b");
        assertTrue(EventUtil.waitFor("j17", 5000));
        EventUtil.resetEvent("j17");
        EventUtil.post("j17", null);
        assertTrue(EventUtil.waitFor("j17", 5000));
        // listeners run just after the waiters are woken
        for (int i = 0; i < 100 && calls.size() < 3; i++) {
            Thread.sleep(20);
        }
        // Ends the posting thread once all three calls are recorded or the polling gives up.
        EventUtil.close();
        assertEquals(3, calls.size());
        assertTrue(calls.get(0).startsWith("p/a@") && calls.get(1).startsWith("p/b@") && calls.get(2).startsWith("p/null@"));
        // Posted listeners ran on a thread other than the test's.
        assertFalse(calls.get(0).endsWith("@" + Thread.currentThread().getName()));
    }
}
