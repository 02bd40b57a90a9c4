/*
 * Tests DataUtil: finding a repeated element, reading loose values as numbers, merging or grouping
 * rows by key columns with per-column rules, and deep copying through serialization.
 */
package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitee.thant.utils.map.IndexMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataUtilTest {
    /**
     * Builds a HashMap from alternating keys and values.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    void findsRepeatAnywhere() {
        // The repeat need not be adjacent: 2 appears at positions 1 and 5.
        assertEquals(2, DataUtil.findRepeat(new Integer[] { 1, 2, 3, 4, 5, 2 }));
        assertEquals("a", DataUtil.findRepeat(new String[] { "a", "a", "b" }));
        assertNull(DataUtil.findRepeat(new Integer[] { 1, 2, 3 }));
    }

    @Test
    void readsAnyValueAsNumber() {
        // Text is parsed and truncated toward zero, a boolean true counts as 1 and unparsable text
        // as 0.
        assertEquals(12, DataUtil.getLongValue("12.9"));
        assertEquals(3, DataUtil.getLongValue(3.7));
        assertEquals(1, DataUtil.getLongValue(true));
        assertEquals(0, DataUtil.getLongValue("x"));
        assertEquals(12.9, DataUtil.getFloatValue("12.9"));
        // A char reads as its code, and null as 0.0.
        assertEquals(65.0, DataUtil.getFloatValue('A'));
        assertEquals(0.0, DataUtil.getFloatValue(null));
    }

    @Test
    void row2colMergesRowsOfOneKeyByRules() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row("k", "a", "n", 3, "f", 1.5, "t", "x", "r", 1));
        rows.add(row("k", "b", "n", 1, "f", 0.5, "t", "z", "r", 2));
        rows.add(row("k", "a", "n", 4, "f", 2.0, "t", "y", "r", 3));
        // Rules are "column:kind" with an optional URL-encoded third part, so %7C joins with "|";
        // for key a, n sums 3+4 to Long 7, f sums 1.5+2.0 to 3.5, c counts 2 rows and r keeps the
        // last value 3.
        Map<String, Object> map = DataUtil.row2col(rows, new String[] { "k" },
            new String[] { "n:sum", "f:sumf", "t:concat:%7C", "c:count", "r:replace" });
        assertEquals(row("k", "a", "n", 7L, "f", 3.5, "t", "x|y", "c", 2L, "r", 3), map.get("a"));
        // A key with one row keeps its values unchanged, so n stays an Integer while the count is
        // still a Long.
        assertEquals(row("k", "b", "n", 1, "f", 0.5, "t", "z", "c", 1L, "r", 2), map.get("b"));
        // without rules the last row of a key wins
        assertEquals(3, ((Map<?, ?>) DataUtil.row2col(rows, new String[] { "k" }, null).get("a")).get("r"));
    }

    @Test
    void groupFoldsRowsOfOneKeyByRules() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row("k", "b", "n", 1, "f", 0.5, "t", "z"));
        rows.add(row("k", "a", "n", 3, "f", 1.5, "t", "x"));
        rows.add(row("k", "a", "n", 4, "f", 2.0, "t", "y"));
        // Here %3B decodes to ";" as the separator for concat.
        List<Map<String, Object>> out = DataUtil.group(rows, new String[] { "k" },
            new String[] { "c:count", "t:concat:%3B", "n:sum", "f:sumf" });
        assertEquals(2, out.size());
        // Group a comes first though b's row is first in the input; each group gets a "#key"
        // field, and count is an Integer here.
        assertEquals(row("k", "a", "#key", "a", "c", 2, "t", "x;y", "n", 7L, "f", 3.5), out.get(0));
        assertEquals(row("k", "b", "#key", "b", "c", 1, "t", "z", "n", 1, "f", 0.5), out.get(1));
    }

    @Test
    void deepCopiesSerializableObjectsOnly() {
        IndexMap<String, Object> map = new IndexMap<String, Object>();
        map.put("b", new ArrayList<Object>(Arrays.asList(1, 2)));
        map.put("a", "x");
        @SuppressWarnings("unchecked")
        Map<String, Object> copy = (Map<String, Object>) DataUtil.deepCopy(map);
        // The copy keeps the IndexMap class and holds a new list, not the original one.
        assertTrue(copy instanceof IndexMap);
        assertEquals(Arrays.asList(1, 2), copy.get("b"));
        assertNotSame(map.get("b"), copy.get("b"));
        assertEquals("x", copy.get("a"));
        // An AJson root value survives the copy and writes back as the same JSON.
        assertEquals("{\"x\":[1]}", AJson.wrap(DataUtil.deepCopy(new AJson("{x: [1]}").get("/"))).toString());
        // A plain Object cannot be serialized, so deepCopy gives null.
        assertNull(DataUtil.deepCopy(new Object()));
    }
}
