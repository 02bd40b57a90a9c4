/*
 * Checks that IndexMap keeps its entries sorted by key through put, remove, get and iterator
 * removal. It also checks that entries appended with add are sorted by buildIndex, which keeps the
 * first value of a repeated key.
 */
package io.gitee.thant.utils.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IndexMapTest {
    @Test
    void keepsEntriesSortedByKey() {
        IndexMap<String, Integer> map = new IndexMap<String, Integer>();
        for (String k : new String[] { "m", "c", "x", "a", "q" }) {
            // Each value is the letter's offset from 'a': m is 12, x is 23, q is 16.
            map.put(k, k.charAt(0) - 'a');
        }
        // A put on an existing key returns the old value, 12, and replaces it in place.
        assertEquals(Integer.valueOf(12), map.put("m", 1));
        assertEquals(Integer.valueOf(23), map.remove("x"));
        assertNull(map.remove("zz"));
        assertEquals(Arrays.asList("a", "c", "m", "q"), new ArrayList<String>(map.keySet()));
        // Values come out in key order, so m's new value 1 sits between c and q.
        assertEquals(Arrays.asList(0, 2, 1, 16), new ArrayList<Integer>(map.values()));
        assertEquals(Integer.valueOf(16), map.get("q"));
        assertNull(map.get("b"));
        Iterator<String> it = map.keySet().iterator();
        it.next();
        // Removing through the key-set iterator drops "a" from the map itself.
        it.remove();
        assertEquals("c", map.entrySet().iterator().next().getKey());
    }

    @Test
    void bulkAddThenBuildIndexKeepsFirstOfEachKey() {
        IndexMap<Integer, String> map = new IndexMap<Integer, String>();
        // add appends without sorting; key 1 is added twice.
        map.add(5, "five");
        map.add(1, "one");
        map.add(3, "three");
        map.add(1, "uno");
        // After buildIndex the keys are sorted and the first-added "one" wins over "uno".
        map.buildIndex();
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            pairs.add(e.getKey() + "=" + e.getValue());
        }
        assertEquals(Arrays.asList("1=one", "3=three", "5=five"), pairs);
        assertEquals("three", map.get(3));
        assertFalse(map.containsKey(4));
    }
}
