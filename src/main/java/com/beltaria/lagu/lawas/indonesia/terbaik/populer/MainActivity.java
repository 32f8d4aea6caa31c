package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * The launcher: the dashboard with its action bar and its ad slot.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }
}
