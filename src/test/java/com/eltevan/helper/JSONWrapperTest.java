/*
 * Tests JSONWrapper's contract. A wrapper can be built from a string, from a stream or empty and
 * then filled, and a top-level array is rejected. Typed getters return the given default when a
 * value is missing or of the wrong type, and getString returns an empty string. getJSONObject and
 * getJSONArray create and store a missing value. getJSONArrList wraps each element of a nested
 * array together with its position.
 */
package com.eltevan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JSONWrapperTest {

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesStringAndStreams() throws Exception {
        assertEquals("x", new JSONWrapper("{\"a\":\"x\"}").getString("a"));
        // The newline splits the JSON over two lines, so stream reading must take in the whole
        // input and not stop at the first line break.
        assertEquals(2, new JSONWrapper(stream("{\"a\":\n2}")).getInt("a", 0));

        JSONWrapper wrapper = new JSONWrapper();
        wrapper.setObject(stream("{\"a\":\ntrue}"));
        assertTrue(wrapper.getBool("a", false));
    }

    @Test(expected = JSONException.class)
    public void rejectsTopLevelArray() throws Exception {
        new JSONWrapper().setObject(stream("[1]"));
    }

    @Test
    public void readsWithDefaults() throws Exception {
        JSONWrapper wrapper = new JSONWrapper("{\"n\":\"abc\",\"b\":\"no\"}");
        // "abc" is not a number, so getInt returns the default 7 instead of throwing.
        assertEquals(7, wrapper.getInt("n", 7));
        assertEquals(7, wrapper.getInt("missing", 7));
        // "no" is not a boolean, so the default true comes back.
        assertTrue(wrapper.getBool("b", true));
        assertFalse(wrapper.getBool("missing", false));
        // A missing string gives "", not null.
        assertEquals("", wrapper.getString("missing"));
    }

    @Test
    public void writesItems() throws Exception {
        JSONWrapper wrapper = new JSONWrapper();
        wrapper.setItem("s", "v");
        wrapper.setItem("i", 3);
        wrapper.setItem("b", true);
        wrapper.setItem("a", new JSONArray("[1]"));
        wrapper.setItem("o", new JSONObject("{\"k\":1}"));
        assertEquals("v", wrapper.getString("s"));
        assertEquals(3, wrapper.getInt("i", 0));
        assertTrue(wrapper.getBool("b", false));
        assertEquals(1, wrapper.getJSONArray("a").getInt(0));
        assertEquals(1, wrapper.getJSONObject("o").getInt("k"));
    }

    @Test
    public void createsAndStoresMissingNestedValues() throws Exception {
        JSONWrapper wrapper = new JSONWrapper("{}");
        // The object returned for the missing key "o" is already stored in the wrapper, so putting
        // k into it shows up in toString.
        wrapper.getJSONObject("o").put("k", 1);
        wrapper.getJSONArray("a").put(2);
        assertEquals("{\"o\":{\"k\":1},\"a\":[2]}", wrapper.toString());
    }

    @Test
    public void listsArrayElementsWithIndexes() throws Exception {
        JSONWrapper wrapper = new JSONWrapper("{\"o\":{\"arr\":[{\"v\":\"x\"},{\"v\":\"y\"}]}}");
        // Reads the array "arr" inside object "o". Each element is wrapped with its position, so
        // the second element reports index 1.
        List<JSONWrapper> list = wrapper.getJSONArrList("o", "arr");
        assertEquals(2, list.size());
        assertEquals("y", list.get(1).getString("v"));
        assertEquals(1, list.get(1).getIndex());
        // A missing outer key gives an empty list rather than null or an exception.
        assertTrue(wrapper.getJSONArrList("missing", "arr").isEmpty());
    }
}
