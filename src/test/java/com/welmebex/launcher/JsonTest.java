/*
 * Checks the Json helper end to end: parsing keeps object key order and writes back the same text,
 * and the lenient accessors turn missing or mistyped values into empty containers, null or zero.
 * Malformed text throws an unchecked exception.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JsonTest {
    @Test
    void writeKeepsOrderAndParsesBack() {
        String text = "{\"z\":1,\"a\":[true,null,\"q\\\"\\n\\u00e9\"],\"m\":{\"x\":-2.5,\"y\":12345678901}}";
        Object parsed = Json.parse(text);
        assertEquals(List.of("z", "a", "m"), List.copyOf(Json.obj(parsed).keySet()));
        assertEquals(text.replace("\\u00e9", "\u00e9"), Json.write(parsed));
        assertEquals(12345678901L, Json.num(Json.obj(Json.obj(parsed).get("m")).get("y")));
        // num gives a long, so -2.5 truncates toward zero to -2.
        assertEquals(-2L, Json.num(Json.obj(Json.obj(parsed).get("m")).get("x")));
    }

    @Test
    void missingOrWrongTypesGiveEmptyNotNull() {
        assertTrue(Json.obj(null).isEmpty());
        assertTrue(Json.obj(List.of(1)).isEmpty());
        assertTrue(Json.arr("text").isEmpty());
        // The list that arr gives for null must accept add, so callers can fill it in place.
        Json.arr(null).add("callers may add to it");
        assertNull(Json.str(5));
        assertEquals("x", Json.str(null, "x"));
        assertEquals(0, Json.num(null));
    }

    @Test
    void badTextThrowsUnchecked() {
        for (String bad : List.of("", "{", "{\"a\" 1}", "[1,]", "tru", "\"open", "1 2", "{\"a\":01x}"))
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
        assertEquals(Map.of(), Json.parse(" {} "));
    }
}
