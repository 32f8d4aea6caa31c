/*
 * Runs both audio player activities under Robolectric and checks their playlist, their track-info
 * dialogs and their add-to-cache dialog. start() launches a player, then runs every service intent
 * the launch queued and records the last part of each action in ran. choose() taps a list row and
 * waits for the progress dialog to give way to a result dialog or a toast. Static current
 * playlists are cleared before each test and player activities are destroyed after it, so nothing
 * carries over.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Both audio players, started as the dashboard starts them, with their PlaylistManager run as the
 * system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The last part of each manager action run, e.g. LOAD. */
    private final List<String> ran = new ArrayList<>();

    private final List<ActivityController<? extends Activity>> players = new ArrayList<>();

    @Before
    public void noCurrentPlaylists() {
        // Players keep a static current playlist on their manager classes, which would otherwise
        // outlive a test.
        Audioplayer_1608618516_959981efbb_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1608618959_ab4892131d_PlaylistManager.setCurrentPlaylist(null);
    }

    /** LocalBroadcastManager outlives a test: players left registered would hear the next one. */
    @After
    public void destroyPlayers() {
        for (ActivityController<? extends Activity> player : players) {
            player.destroy();
        }
    }

    @Test
    public void player1ExpandsAndSavesItsPlaylistThenLoadsIt() throws Exception {
        checkPlaylist(Audioplayer_1608618516_959981efbb.class, R.array.audioplayer_1608618516_959981efbb_titles);
    }

    @Test
    public void player2ExpandsAndSavesItsPlaylistThenLoadsIt() throws Exception {
        checkPlaylist(Audioplayer_1608618959_ab4892131d.class, R.array.audioplayer_1608618959_ab4892131d_titles);
    }

    // The two unreadable sources cover the loader's two error codes, -1 and -3.
    @Test
    public void player1ShowsTrackInfo() throws Exception {
        checkTrackInfo(Audioplayer_1608618516_959981efbb.class, "audioplayer_1608618516_959981efbb",
                new IllegalArgumentException());
    }

    @Test
    public void player2ShowsTrackInfo() throws Exception {
        checkTrackInfo(Audioplayer_1608618959_ab4892131d.class, "audioplayer_1608618959_ab4892131d",
                new RuntimeException("setDataSource failed"));
    }

    @Test
    public void addInEitherPlayersDialogStartsTheCacheDownloadOfTheTrack() throws Exception {
        for (Class<? extends Activity> player : asList(Audioplayer_1608618516_959981efbb.class, Audioplayer_1608618959_ab4892131d.class)) {
            // Each player's file URIs sit in a string array named after its lower-cased class name
            // plus _files.
            String[] files = array(player.getSimpleName().toLowerCase() + "_files");
            ListView list = start(player);
            // Row 0's dialog with the negative button starts no service; row 1's dialog with the
            // positive button starts an AudioCacheService DOWNLOAD of that row's file.
            press((AlertDialog) choose(list, 0), DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(app).getNextStartedService());

            press((AlertDialog) choose(list, 1), DialogInterface.BUTTON_POSITIVE);
            Intent download = shadowOf(app).getNextStartedService();
            assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
            assertEquals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.DOWNLOAD", download.getAction());
            assertEquals(files[1], download.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI"));
        }
    }

    private void checkPlaylist(Class<? extends Activity> player, int titles) throws Exception {
        List<String> expected = asList(app.getResources().getStringArray(titles));
        assertEquals(expected, titles(start(player)));
        // With no playlist saved yet, the manager runs twice: LOAD, then EXPAND.
        assertEquals(asList("LOAD", "EXPAND"), ran);
        ran.clear();
        // The manager made the saved file's playlist current before PLAYLIST_LOADED.
        noCurrentPlaylists();
        // The second start finds the saved file, so only LOAD runs and the titles come out the
        // same.
        assertEquals(expected, titles(start(player)));
        assertEquals(asList("LOAD"), ran);
    }

    private void checkTrackInfo(Class<? extends Activity> player, String arrays, RuntimeException unreadable)
            throws Exception {
        String[] files = array(arrays + "_files");
        String[] titles = array(arrays + "_titles");
        // Row 0 gets artist, album and year tags, row 1 gets none, and row 2 gets a source that
        // throws when opened.
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ARTIST, "Koes Plus");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ALBUM, "Volume 2");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_YEAR, "1970");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), unreadable);
        ListView list = start(player);

        AlertDialog tagged = (AlertDialog) choose(list, 0);
        assertEquals(titles[0], shadowOf(tagged).getTitle());
        // (?s) lets .* cross line breaks, and \Q..\E quotes the file path so characters such as
        // dots are taken literally.
        assertTrue(message(tagged).matches("(?s).*Koes Plus.*Volume 2.*1970.*\\Q" + files[0] + "\\E"));

        // A fresh dialog 2: the tagged track's one is dropped, not shown again.
        AlertDialog untagged = (AlertDialog) choose(list, 1);
        assertEquals(titles[1], shadowOf(untagged).getTitle());
        assertTrue(message(untagged).endsWith(files[1]));
        assertFalse(message(untagged).contains("Koes Plus"));

        // For the unreadable track no new dialog appears, so choose returns the progress dialog,
        // and a toast carries the error text.
        assertTrue(choose(list, 2) instanceof ProgressDialog);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private ListView start(Class<? extends Activity> player) throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(player, new Intent(app, player)).setup();
        players.add(controller);
        // Drains every service intent the launch queued; each is run as a fresh service of the
        // named class, waited on until it calls stopSelf, and destroyed before the next one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ran.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            ServiceController<? extends Service> manager = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
            waitFor(() -> shadowOf(manager.get()).isStoppedBySelf());
            manager.destroy();
        }
        // The list is returned only after the manager runs finish, so titles() sees whatever they
        // delivered.
        return controller.get().findViewById(R.id.tracks);
    }

    /** Chooses a track and returns the latest dialog once another follows dialog 3, or a toast. */
    private static Dialog choose(ListView list, int position) throws Exception {
        list.performItemClick(null, position, position);
        // The tap shows a ProgressDialog at once; the result only comes later.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Done when a dialog other than the progress one is the latest, or when any toast has been
        // shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.getLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to five seconds, idling the main looper before each check after
        // the first.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs any work posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] array(String name) {
        // Looks an array up by resource name, since the array names depend on the player.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // An unset adapter reads as an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }
}
