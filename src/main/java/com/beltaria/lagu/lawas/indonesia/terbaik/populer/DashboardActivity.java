package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * Dashboard activity
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * Membuat class yang ingin menggunakan DashboardActivity ingin
     * hide ActionBar atau tidak dalam DasboardActivity
     *
     * @return - TRUE, if it should hide actionBar
     */
    protected abstract boolean shouldHideActionBar();

    /**
     * class yang ingin menggunakan DashboardActivity of not
     * boolean = shouldShowAds(true = tampilkan, false == sembuyikan);
     */
    protected abstract boolean shouldShowAds();


    /**
     * variable untuk mengetahui section index, -1 jika tidak ditemukan
     */
    int sectionIndex = -1;

    /**
     * Overridden onBackPressed method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * Method yang override supaya onCreate load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the else branch looks up sectionIndex, so when the action bar is hidden
        // sectionIndex stays -1.
        if (shouldHideActionBar()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        } else {
            // Find the index of this activity among the section ids, -1 if not found
            if (sectionIndex == -1) {
                // Section ids are class names relative to the package. With package "com.x" and id
                // "Foo", only the class "com.x.Foo" matches. The first match wins, and no match
                // leaves -1.
                String[] sectionIDs = getSectionIds();
                String activityClass = getClass().getName();
                String packagePrefix = getPackageName() + ".";

                sectionIndex = -1;

                for (int i = 0, sectionIDsSize = sectionIDs.length; i < sectionIDsSize; i++) {
                    String thisClass = packagePrefix + sectionIDs[i];
                    if (activityClass.equals(thisClass)) {
                        sectionIndex = i;
                        break;
                    }
                }
            }
        }

        // findViewById must find a LinearLayout with id contentAdLayout in this activity's layout,
        // or the cast to the LinearLayout that loadBanner takes fails.
        if (shouldShowAds()) {
            AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
        }

        // This runs on every create, whether or not a banner was loaded.
        AdBannerLoader.onActivityCreated();
    }


    /**
     * method membuat custom Menu
     *
     * @param menu - param variable dari android
     * @return result of the superclass implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // The share item is added in code after the menu file is inflated and is always shown as
        // an action. Its id is handled in onOptionsItemSelected.
        MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both drawables and the field means the view no longer holds the images once the
        // activity is destroyed.
        if (logoView != null) {
            logoView.setImageDrawable(null);
            logoView.setBackgroundDrawable(null);
            logoView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share is handled here. Other items go to MenuActionHandler first and reach the
        // superclass only when it returns false.
        if (item.getItemId() == R.id.share) {
            startActivity(ShareIntentFactory.createShareIntent(this));
            return true;
        } else
            // Navigation options
            return MenuActionHandler.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    private ImageView logoView;

    @Override
    public void onPause() {
        super.onPause();

        // do nothing here
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // do nothing here
    }

    @Override
    public void onStop() {
        super.onStop();

        // do nothing here
    }
}
