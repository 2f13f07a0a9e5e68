/*
 * Gson's type helpers under their shrunk name: hands on to the real Gson.
 */
package c.b.c.s;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class b_2 {
    private b_2() {
    }

    /** canonicalize. */
    public static Type c(Type type) {
        return $Gson$Types.canonicalize(type);
    }

    /** getRawType. */
    public static Class<?> f(Type type) {
        return $Gson$Types.getRawType(type);
    }

    /** equals. */
    public static boolean a(Type a, Type b) {
        return $Gson$Types.equals(a, b);
    }

    /** typeToString. */
    public static String i(Type type) {
        return $Gson$Types.typeToString(type);
    }
}
