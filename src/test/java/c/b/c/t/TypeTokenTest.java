/*
 * Checks both ways of building a TypeToken. An anonymous subclass captures List<String> with its
 * raw class, its string form, and an equality and hash that match a token built from its Type.
 * Tokens with different type arguments differ, and a raw anonymous subclass must throw.
 */
package c.b.c.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class TypeTokenTest {

    @Test
    public void capturesGenericTypeFromSubclass() {
        TypeToken<List<String>> token = new TypeToken<List<String>>() { };
        assertEquals(List.class, token.getRawType());
        assertEquals("java.util.List<java.lang.String>", token.toString());
        assertEquals(token, TypeToken.get(token.getType()));
        assertEquals(token.hashCode(), TypeToken.get(token.getType()).hashCode());
        assertNotEquals(token, new TypeToken<List<Integer>>() { });
        // A class token and a subclass token for the same class are equal because both store the
        // canonical type.
        assertEquals(TypeToken.get(String.class), new TypeToken<String>() { });
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void rawSubclassHasNoTypeToCapture() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new TypeToken() { });
        assertEquals("Missing type parameter.", e.getMessage());
    }
}
