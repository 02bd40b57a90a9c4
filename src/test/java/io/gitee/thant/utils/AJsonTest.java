package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AJsonTest {
    @Test
    void parsesLooseTextAndReadsByPath() {
        AJson json = new AJson("{/* c */ a: [1, 'two', {x: 3}], // line\n \"b\": {c: true, d: null}}");
        assertEquals(1, json.get("/a/0"));
        assertEquals("two", json.get("/a/1"));
        assertEquals(3, json.get("$a$2$x"));
        assertEquals(true, json.get("/b/c"));
        assertNull(json.get("/b/d/e"));

        AJson escaped = new AJson("{s: 'it\\'s \\\"q\\\" a\\\\b\\n\\u0041'}");
        assertEquals("it's \"q\" a\\b\nA", escaped.get("/s"));
        escaped.put("/t", 1);
        assertEquals("{\"s\":\"it's \\\"q\\\" a\\\\b\\nA\",\"t\":1}", escaped.toString());
    }

    @Test
    void numbersAreIntegerLongOrDouble() {
        AJson json = new AJson("[1, 12345678901, 1.5, 2e3]");
        assertEquals(Integer.valueOf(1), json.get("/0"));
        assertEquals(Long.valueOf(12345678901L), json.get("/1"));
        assertEquals(Double.valueOf(1.5), json.get("/2"));
        assertEquals(Double.valueOf(2000), json.get("/3"));
    }

    @Test
    void textThatIsNoObjectOrListGivesEmptyObject() {
        assertEquals("{}", new AJson("{a: 1").toString());
        assertEquals("{}", new AJson("'text'").toString());
        for (String cut : new String[] { "", "  ", "{a: 'x'", "['x'", "{'a'", "[1," }) {
            assertEquals("{}", new AJson(cut).toString(), cut);
        }
    }

    @Test
    void putChangesByPathAndWritesBack() {
        AJson json = new AJson("{b: {c: 1}, a: [1]}");
        assertEquals("{b: {c: 1}, a: [1]}", json.toString());
        json.put("/b/c", 2).put("/n/m", "x").put("$a$1", 5);
        assertEquals("{\"a\":[1,5],\"b\":{\"c\":2},\"n\":{\"m\":\"x\"}}", json.toString());
        json.put("$a$0", 7).put("$a$3", 9);
        assertEquals("[7,5,null,9]", AJson.format(json.get("/a"), AJson.FormatType.Compact, null));
    }

    @Test
    void formatsCompactSortedAndPretty() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("z", 1);
        map.put("a", Arrays.asList("q\"x", null));
        assertEquals("\"l1\\nl2\\t\\u0001\"", AJson.format("l1\nl2\t\u0001", AJson.FormatType.Compact, null));
        assertEquals("{\"z\":1,\"a\":[\"q\\\"x\",null]}", AJson.format(map, AJson.FormatType.Compact, null));
        assertEquals("{\"a\":[\"q\\\"x\",null],\"z\":1}", AJson.format(map, AJson.FormatType.Sorted, null));
        assertEquals("{\r\n  \"z\": 1,\r\n  \"a\": [\r\n    \"q\\\"x\",\r\n    null\r\n  ]\r\n}",
            AJson.format(map, AJson.FormatType.Pretty, null));
    }

    @Test
    void wrapsMapListAndArray() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("k", Arrays.asList(1, 2));
        assertEquals(2, AJson.wrap(map).get("/k/1"));
        assertEquals("[\"x\"]", AJson.wrap(Arrays.asList("x")).toString());
        assertEquals("[1,2]", AJson.wrap((Object) new int[] { 1, 2 }).toString());
        assertNull(AJson.wrap((Object) "text"));
    }
}
