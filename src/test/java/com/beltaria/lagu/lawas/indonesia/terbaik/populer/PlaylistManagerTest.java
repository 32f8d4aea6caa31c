/*
 * Drives three playlist manager services through LOAD, EXPAND, SAVE and CANCEL intents under
 * Robolectric and checks the broadcasts and statuses they report. Each test starts a service with
 * an intent, and the worker thread handles it. The test then idles the main looper until the local
 * broadcast named after that manager's prefix reaches the shared receiver. The current playlist is
 * static per manager, so setUp clears it before every test. The Manager records let one round-trip
 * check run against all three managers, which differ in whether EXPAND keeps tracks already held.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** One playlist manager: its class, action prefix, static accessors and load intent. */
    record Manager(Class<? extends IntentService> cls, String prefix, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent, boolean keepsTracks) { }

    /**
     * The 17584 and 18959 managers expose their prefix through getActionPrefix, while 18516 uses
     * getPrefix; keepsTracks is true only for 18516.
     */
    static final Manager M17584 = new Manager(Audioplayer_1608617584_bf1526b1d8_PlaylistManager.class,
            Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getActionPrefix(),
            Audioplayer_1608617584_bf1526b1d8_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1608617584_bf1526b1d8_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1608617584_bf1526b1d8_PlaylistManager::createLoadIntent, false);
    static final Manager M18516 = new Manager(Audioplayer_1608618516_959981efbb_PlaylistManager.class,
            Audioplayer_1608618516_959981efbb_PlaylistManager.getPrefix(),
            Audioplayer_1608618516_959981efbb_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1608618516_959981efbb_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1608618516_959981efbb_PlaylistManager::createLoadIntent, true);
    static final Manager M18959 = new Manager(Audioplayer_1608618959_ab4892131d_PlaylistManager.class,
            Audioplayer_1608618959_ab4892131d_PlaylistManager.getActionPrefix(),
            Audioplayer_1608618959_ab4892131d_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1608618959_ab4892131d_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1608618959_ab4892131d_PlaylistManager::createLoadIntent, false);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by the receiver, in arrival order; start clears it before each run.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller built during the test, so that tearDown can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // An intent whose categories are not all in the filter fails to match, so adding
        // CATEGORY_DEFAULT lets broadcasts carrying it through; broadcasts with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : new Manager[] { M17584, M18516, M18959 }) {
            // The static current playlist would otherwise leak from an earlier test into this one.
            m.setCurrent().accept(null);
            // One filter takes 15 actions, five names for each of the three prefixes, so a single
            // receiver hears every manager.
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    @Test
    public void loadExpandAndSaveOf1608617584() {
        checkLoadExpandAndSave(M17584);
    }

    @Test
    public void loadExpandAndSaveOf1608618516() {
        checkLoadExpandAndSave(M18516);
    }

    @Test
    public void loadExpandAndSaveOf1608618959() {
        checkLoadExpandAndSave(M18959);
    }

    /**
     * LOAD of a missing file, EXPAND of a current playlist saved after expanding, and a LOAD of
     * the saved file that gives back every field and track.
     */
    private void checkLoadExpandAndSave(Manager m) {
        // The missing file is reported as PLAYLIST_NOT_LOADED with status NOT_FOUND, not as an
        // ERROR broadcast.
        assertEquals("NOT_FOUND", start(m, m.loadIntent().apply(app, "missing.json"), "PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));

        Playlist source = new Playlist();
        source.id = "p1";
        source.title = "Title";
        source.description = "description";
        source.cover = "cover";
        source.author = "author";
        source.genre = "genre";
        source.extras = "extras";
        source.options = "options";
        source.settings = "settings";
        source.trackFiles = new String[] { "held.mp3" };
        source.trackTitles = new String[] { "Held" };
        // For the manager that keeps tracks, this null description is saved and must come back as
        // null on load.
        source.trackDescriptions = new String[] { null };
        source.trackTypes = new String[] { "audio/mpeg" };
        m.setCurrent().accept(source);
        // The resource ids come from the 18516 arrays, but all three managers are given the same
        // arrays.
        Intent expand = action(m, "EXPAND")
                .putExtra(extra("FILES_RES_ID"), R.array.audioplayer_1608618516_959981efbb_files)
                .putExtra(extra("TITLES_RES_ID"), R.array.audioplayer_1608618516_959981efbb_titles)
                .putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.audioplayer_1608618516_959981efbb_descriptions)
                .putExtra(extra("TRACK_TYPES_RES_ID"), R.array.audioplayer_1608618516_959981efbb_track_types)
                .putExtra(extra("FILENAME"), "saved.json")
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
        start(m, expand, "PLAYLIST_SAVED");
        // start cleared the list only before the service ran, so the EXPANDED broadcast sent
        // before SAVED is still there to find.
        assertEquals("p1", find(m, "PLAYLIST_EXPANDED").getStringExtra(extra("PLAYLIST_ID")));
        // getFileStreamPath resolves into the app's private files directory, which is where the
        // save is expected to write.
        assertTrue(app.getFileStreamPath("saved.json").exists());
        Playlist expanded = m.current().get();
        // The manager hands the expanded playlist object itself to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        String[] files = app.getResources().getStringArray(R.array.audioplayer_1608618516_959981efbb_files);
        // 1608618516 keeps the held track ahead of the three from the resources.
        assertEquals(m.keepsTracks() ? 4 : 3, expanded.trackFiles.length);
        // The resources hold three files, so files[2] ends both layouts: [held.mp3, f0, f1, f2]
        // when tracks are kept, or [f0, f1, f2] when they are not.
        assertEquals(files[2], expanded.trackFiles[expanded.trackFiles.length - 1]);
        assertEquals(m.keepsTracks() ? "Held" : "Track 1", expanded.trackTitles[0]);

        // Clearing the current playlist makes the loaded one come from saved.json and not from the
        // playlist already in memory.
        m.setCurrent().accept(null);
        start(m, m.loadIntent().apply(app, "saved.json"), "PLAYLIST_LOADED");
        Playlist loaded = m.current().get();
        // The nine string fields are packed into arrays so that one assertion reports every
        // mismatch at once.
        assertArrayEquals(new String[] { expanded.id, expanded.title, expanded.description, expanded.cover, expanded.author,
                        expanded.genre, expanded.extras, expanded.options, expanded.settings },
                new String[] { loaded.id, loaded.title, loaded.description, loaded.cover, loaded.author,
                        loaded.genre, loaded.extras, loaded.options, loaded.settings });
        assertArrayEquals(expanded.trackFiles, loaded.trackFiles);
        assertArrayEquals(expanded.trackTitles, loaded.trackTitles);
        assertArrayEquals(expanded.trackDescriptions, loaded.trackDescriptions);
        assertArrayEquals(expanded.trackTypes, loaded.trackTypes);
    }

    /** A file two hours old is STALE for a max age of one hour and loads with three. */
    @Test
    public void fileOlderThanMaxAgeIsStale() {
        Playlist playlist = new Playlist();
        playlist.id = "old";
        M18516.setCurrent().accept(playlist);
        start(M18516, action(M18516, "SAVE").putExtra(extra("FILENAME"), "old.json"), "PLAYLIST_SAVED");
        File file = app.getFileStreamPath("old.json");
        // 2 × 3,600,000 ms puts the file 7,200,000 ms in the past. The assertion confirms that the
        // filesystem accepted the time, without which the age checks would mean nothing.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 3600000L));

        Intent load = action(M18516, "LOAD").putExtra(extra("FILENAME"), "old.json");
        assertEquals("STALE", start(M18516, load.putExtra(extra("MAX_AGE_MILLISECS"), 3600000L), "PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));
        // putExtra replaces the earlier max age on the same intent. The new limit is 10,800,000
        // ms, which exceeds the file's age of 7,200,000 ms, so the file loads.
        start(M18516, load.putExtra(extra("MAX_AGE_MILLISECS"), 3 * 3600000L), "PLAYLIST_LOADED");
    }

    @Test
    public void expandWithoutCurrentPlaylistIsErrorExpanding() {
        // setUp left this manager without a current playlist, which is the case that fails.
        Intent error = start(M18959, action(M18959, "EXPAND"), "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(extra("STATUS")));
        // The status is kept where a static read through the application context can find it after
        // the service has finished.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1608618959_ab4892131d_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWithoutFileNameIsErrorSaving() {
        M17584.setCurrent().accept(new Playlist());
        // The intent carries no FILENAME extra, so the save has no target.
        Intent error = start(M17584, action(M17584, "SAVE"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(extra("STATUS")));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getStatus(app));
    }

    /** A CANCEL marks the service instance, so a LOAD it handles afterwards is CANCELLED_LOADING. */
    @Test
    public void cancelGivesCancelledLoading() {
        // Start id 1 delivers CANCEL to a fresh instance.
        ServiceController<?> service = Robolectric.buildService(M18516.cls(), action(M18516, "CANCEL")).create().startCommand(0, 1);
        services.add(service);
        // The LOAD goes to the same controller with start id 2, so it reaches the instance that
        // got CANCEL. The test expects CANCELLED_LOADING rather than the NOT_FOUND a missing file
        // would otherwise give.
        service.withIntent(M18516.loadIntent().apply(app, "missing.json")).startCommand(0, 2);
        // received is not cleared here; it is empty because each test has its own instance.
        assertEquals("CANCELLED_LOADING", await(M18516, "ERROR").getStringExtra(extra("STATUS")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1608618516_959981efbb_PlaylistManager.getStatus(app));
    }

    private Intent action(Manager m, String action) {
        // The explicit component sends the intent to the manager class, and the action carries
        // that manager's own prefix.
        return new Intent(m.prefix() + "action." + action, null, app, m.cls());
    }

    private static String extra(String name) {
        // Unlike actions, extra keys share one namespace across all three managers.
        return "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra." + name;
    }

    /** Starts a new service instance with the intent, as startService would, and awaits the broadcast. */
    private Intent start(Manager m, Intent intent, String broadcast) {
        received.clear();
        // Flags 0 and start id 1 mirror a first startService call; a new controller, and so a new
        // instance, is built for every call.
        services.add(Robolectric.buildService(m.cls(), intent).create().startCommand(0, 1));
        return await(m, broadcast);
    }

    /** The worker thread handles the intent; its broadcasts arrive when the main looper idles. */
    private Intent await(Manager m, String broadcast) {
        // The wait gives up after 5000 ms and polls about every 10 ms.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers on the main looper, so broadcasts sent from the
            // worker thread reach received only when it idles.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(m, broadcast);
            if (intent != null) {
                return intent;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists every broadcast that did arrive, so an unexpected status or
        // action shows up.
        throw new AssertionError("No " + broadcast + " broadcast; got " + received);
    }

    private Intent find(Manager m, String broadcast) {
        for (Intent intent : received) {
            // The prefix must match as well, because the receiver also hears broadcasts from the
            // other managers.
            if ((m.prefix() + "broadcast." + broadcast).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
