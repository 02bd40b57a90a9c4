/*
 * Tests that JobUtil runs a callback once for each time in a comma-separated list. Each test
 * schedules times a whole second or more ahead, and each callback records its call as a string in
 * a shared list. The test then sleeps until shortly after the last due time and compares the
 * sorted record. A call that comes before its not-before time is tagged "early", so any early
 * firing breaks the expected strings.
 */
package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class JobUtilTest {
    /**
     * The type string given to addJob; its part after "list=" is the same pattern at() uses to
     * format each listed time.
     */
    private static final String TYPE = "list=yyyy-MM-dd HH:mm:ss";

    /**
     * Synchronized because callbacks fired by the scheduler can add entries while the test thread
     * reads or copies the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static String at(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    /** The next whole second at least one second ahead. */
    private static long ahead() {
        // Example: at 10 400 ms this gives (10 + 2) * 1000 = 12 000, 1.6 s ahead. Since now is
        // always below the next whole second, the gap is between 1 and 2 s.
        return (System.currentTimeMillis() / 1000 + 2) * 1000;
    }

    private Function<Map<String, Object>, Object> record(String name, long notBefore) {
        return params -> {
            // Each entry is the name, a space or " early ", then the params as compact JSON, or
            // "null" when none are given.
            calls.add(name + (System.currentTimeMillis() >= notBefore ? " " : " early ")
                + AJson.format(params, AJson.FormatType.Compact, null));
            return null;
        };
    }

    private List<String> callsAfter(long last) throws InterruptedException {
        // Waits until 700 ms past the last due time. Math.max keeps the argument from going
        // negative, which Thread.sleep would reject. Sorting makes the order of jobs due together
        // irrelevant.
        Thread.sleep(Math.max(0, last + 700 - System.currentTimeMillis()));
        List<String> sorted = new ArrayList<String>(calls);
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    void runsTheCallbackAtEachTimeOfTheList() throws Exception {
        long t1 = ahead();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("k", "v");
        // The list is given out of time order, with the later time first.
        JobUtil.addJob(TYPE, at(t1 + 1000) + "," + at(t1), params, record("job", t1));
        // At t1 + 700 only the t1 firing should have happened, so the earlier time runs first
        // whatever its place in the list.
        Thread.sleep(t1 + 700 - System.currentTimeMillis());
        assertEquals(1, calls.size());
        assertEquals("job {\"k\":\"v\"}", calls.get(0));
        assertEquals(Collections.nCopies(2, "job {\"k\":\"v\"}"), callsAfter(t1 + 1000));
    }

    @Test
    void tasksDueTogetherAllRunWhilePastAndRemovedOnesDoNot() throws Exception {
        long t1 = ahead();
        // A string param "{a: 1}" reaches the callback as the object {"a":1}. The bare 7 on the
        // next job arrives as {"value":7}, and null stays null.
        JobUtil.addJob(TYPE, at(t1) + "," + at(t1 + 2000), "{a: 1}", record("x", t1));
        JobUtil.addJob(TYPE, at(t1) + "," + at(t1 + 1000), 7, record("y", t1));
        JobUtil.addJob(TYPE, at(t1) + "," + at(t1 + 1000), null, record("z", t1));
        // Both times are already past, so this job must never fire.
        JobUtil.addJob(TYPE, at(t1 - 60000) + "," + at(t1 - 30000), null, record("past", 0));
        String removed = at(t1 + 1000) + "," + at(t1);
        JobUtil.addJob(TYPE, removed, null, record("removed", 0));
        // Removal is keyed by the same time-list string that was passed to addJob, so this job's
        // two firings must never appear.
        JobUtil.removeJob(removed);
        List<String> got = callsAfter(t1 + 2000);
        assertEquals("[x {\"a\":1}, x {\"a\":1}, y {\"value\":7}, y {\"value\":7}, z null, z null]", got.toString());
    }
}
