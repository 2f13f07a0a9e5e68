/*
 * Gson under its shrunk name (the app calls it so): hands on to the real com.google.gson.Gson.
 */
package c.b.c;

import com.google.gson.Gson;

public final class e {
    private final Gson gson = new Gson();

    /** fromJson. */
    public <T> T a(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
