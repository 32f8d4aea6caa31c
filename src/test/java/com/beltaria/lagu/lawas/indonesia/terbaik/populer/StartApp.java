/*
 * Launches the app's launcher activity under Robolectric and prints its action bar title, its
 * section items and its ad slot texts to standard output. It finds the launcher class through the
 * package manager, so it follows whatever activity the manifest names.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does, under Robolectric: launches the manifest's launcher activity
 * and prints what its screen shows. Run it with the README's start command; it is not one of the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager builds this intent from the manifest's launcher entry; its component
        // names the activity class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling runs work the activity posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView sections = activity.findViewById(R.id.sections);
        // A RecyclerView's child count covers only the item views currently attached, not the
        // whole adapter, and each one is assumed to be a TextView.
        for (int i = 0; i < sections.getChildCount(); i++) {
            System.out.println("Section: " + ((TextView) sections.getChildAt(i)).getText());
        }
        ViewGroup ad = activity.findViewById(R.id.contentAdLayout);
        // Each child of the ad layout is cast to TextView, so any other view type there makes the
        // cast fail.
        for (int i = 0; i < ad.getChildCount(); i++) {
            System.out.println("Ad slot: " + ((TextView) ad.getChildAt(i)).getText());
        }
    }
}
