package c.b.c.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class TypeTokenTest {

    @Test
    public void capturesGenericTypeFromSubclass() {
        a_2<List<String>> token = new a_2<List<String>>() { };
        assertEquals(List.class, token.a());
        assertEquals("java.util.List<java.lang.String>", token.toString());
        assertEquals(token, a_2.a(token.b()));
        assertEquals(token.hashCode(), a_2.a(token.b()).hashCode());
        assertNotEquals(token, new a_2<List<Integer>>() { });
        assertEquals(a_2.a(String.class), new a_2<String>() { });
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void rawSubclassHasNoTypeToCapture() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new a_2() { });
        assertEquals("Missing type parameter.", e.getMessage());
    }
}
