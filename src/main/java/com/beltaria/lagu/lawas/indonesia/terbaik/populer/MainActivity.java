package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
public class MainActivity extends DashboardActivity {
    @Override
    protected boolean shouldHideActionBar() { return false; }

    @Override
    protected boolean shouldShowAds() { return true; }
}
