/*
 * Checks the app's launcher screen under Robolectric: its grid of section buttons and the ad, the
 * share and home menu items, and how many columns the grid picks on a large landscape screen.
 * launch() finds the launcher through the package manager rather than naming the class, so the
 * tests follow whatever the manifest declares.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /** Starts the manifest's launcher activity as the host does. */
    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launch intent names the activity class, which is then loaded by
        // reflection.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs main-looper work due in the next 100 ms, such as layout and delayed posts, before
        // the views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    @Test
    public void showsOneButtonPerSectionAndTheAdAndStartsTheTappedSection() throws Exception {
        Activity activity = launch();
        RecyclerView sections = activity.findViewById(R.id.sections);
        // There is one button per section, and the second one's text is that player's title
        // string.
        assertEquals(2, sections.getChildCount());
        Button second = (Button) sections.getChildAt(1);
        assertEquals(activity.getString(R.string.audioplayer_1608618959_ab4892131d_title), second.getText().toString());
        // The ad goes into contentAdLayout as its only child.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());

        second.performClick();
        // Tapping the button starts the matching player activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audioplayer_1608618959_ab4892131d.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareInTheOptionsMenuStartsTheChooserWithTheAppsText() throws Exception {
        Activity activity = launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem share = menu.findItem(R.id.share);
        assertEquals(activity.getString(R.string.options_menu_share), share.getTitle().toString());

        assertTrue(activity.onOptionsItemSelected(share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(activity.getString(R.string.app_name)));
        // The shared text starts with the app name and ends with an id query holding this
        // package's name.
        assertTrue(text, text.endsWith("?id=" + activity.getPackageName()));
    }

    @Test
    public void homeClosesTheScreen() throws Exception {
        Activity activity = launch();
        // A home item is added with android.R.id.home, the id the action bar's up button reports,
        // to drive that branch of onOptionsItemSelected.
        MenuItem home = shadowOf(activity).getOptionsMenu().add(0, android.R.id.home, 0, "home");
        assertTrue(activity.onOptionsItemSelected(home));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void largeScreenFitsColumnsToThePortraitColumnWidth() throws Exception {
        // Portrait width 800 over 2 spans is a 400 px goal; 1280 px split in 3 is nearest to it.
        RecyclerView sections = launch().findViewById(R.id.sections);
        // The 1280 width confirms the qualifiers were applied before the column count is checked.
        assertEquals(1280, sections.getWidth());
        assertEquals(3, ((GridLayoutManager) sections.getLayoutManager()).getSpanCount());
        // Shown again, the grid keeps its columns
        ViewGroup parent = (ViewGroup) sections.getParent();
        // Detaching and reattaching the grid runs its attach path again, and the column count must
        // come out unchanged.
        parent.removeView(sections);
        parent.addView(sections);
        assertEquals(3, ((GridLayoutManager) sections.getLayoutManager()).getSpanCount());
    }
}
