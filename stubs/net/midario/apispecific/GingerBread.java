// Stand-in for the maker's net.midario.apispecific.GingerBread (not available): API-level helpers.
// Members used only.
package net.midario.apispecific;

import android.view.View;

public class GingerBread {
    /** Removes the faded edges and the over-scroll glow of a scrolling view. */
    public static void turnOffScrollFade(View view) {
        if (view == null) {
            return;
        }
        view.setVerticalFadingEdgeEnabled(false);
        view.setHorizontalFadingEdgeEnabled(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
