/*
 * Stand-in for androidx.recyclerview's LinearLayoutManager (androidx is served by no registry
 * here): the stand-in RecyclerView always lays its rows out in a vertical list.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Keeps no orientation, unlike the real one, which defaults to vertical.
     */
    public LinearLayoutManager(Context context) {
    }
}
