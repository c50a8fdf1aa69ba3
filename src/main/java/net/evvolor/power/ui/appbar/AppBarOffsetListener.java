package net.evvolor.power.ui.appbar;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns the app bar's vertical offset into a state and a visible fraction: 1 when fully expanded,
 * 0 when fully collapsed. onStateChanged is called on every offset change, so the header can
 * follow the scroll.
 */
public abstract class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    public enum AppBarState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int range = appBarLayout.getTotalScrollRange();
        // Nothing to scroll means the bar stays fully expanded.
        float percentage = range == 0 ? 1f : 1f - Math.abs(verticalOffset) / (float) range;
        AppBarState state;
        if (verticalOffset == 0) {
            state = AppBarState.EXPANDED;
        } else if (Math.abs(verticalOffset) >= range) {
            state = AppBarState.COLLAPSED;
        } else {
            state = AppBarState.IDLE;
        }
        onStateChanged(appBarLayout, state, percentage);
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarState state, float percentage);
}
