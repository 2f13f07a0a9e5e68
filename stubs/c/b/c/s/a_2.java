/*
 * Gson's preconditions under their shrunk name: hands on to the real Gson.
 */
package c.b.c.s;

import com.google.gson.internal.$Gson$Preconditions;

public final class a_2 {
    private a_2() {
    }

    /** checkNotNull. */
    public static <T> T a(T obj) {
        return $Gson$Preconditions.checkNotNull(obj);
    }
}
