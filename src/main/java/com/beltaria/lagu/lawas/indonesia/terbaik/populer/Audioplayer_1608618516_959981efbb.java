package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * An audio player screen: lists the tracks of its playlist and shows a chosen track's info.
 * The playlist comes through Audioplayer_1608618516_959981efbb_PlaylistManager. The first start
 * finds no saved file, so the player makes an empty playlist current and has the manager expand
 * it from the track arrays and save it; every later start loads the saved file.
 * Dialog 3 shows while a track's info loads, dialog 2 shows the info.
 */
public class Audioplayer_1608618516_959981efbb extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    private static final String PLAYLIST_FILENAME = "Audioplayer_1608618516_959981efbb.playlist";

    String title, artist, album, year, comment, path, errorMessage;
    /**
     * Set once the fields hold a chosen track's info. Dialog 2 is built only then: after a
     * restart the activity rebuilds its managed dialogs while the fields are still blank.
     */
    boolean infoReady;

    private AudioItem[] items = new AudioItem[0];
    private ListView trackList;
    private TextView trackView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager made the playlist current
                // before sending.
                showPlaylist(Audioplayer_1608618516_959981efbb_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        trackView = findViewById(R.id.track_info);
        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1608618516_959981efbb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Makes a new, empty playlist current and has the manager fill it from the track arrays and
     * save it under the file name the next start loads.
     */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "Audioplayer_1608618516_959981efbb";
        playlist.title = getString(R.string.audioplayer_1608618516_959981efbb_title);
        Audioplayer_1608618516_959981efbb_PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent("com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.action.EXPAND",
                null, this, Audioplayer_1608618516_959981efbb_PlaylistManager.class);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILES_RES_ID", R.array.audioplayer_1608618516_959981efbb_files);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.audioplayer_1608618516_959981efbb_titles);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_1608618516_959981efbb_descriptions);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audioplayer_1608618516_959981efbb_track_types);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        items = AudioItem.fromPlaylist(playlist);
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, playlist.trackTitles));
    }

    /**
     * Shows dialog 3 and loads the chosen track's info; dialog 2 or the error toast follows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = items[position];
        showDialog(3);
        AudioCatalogLoader.load(this, item.path, new AudioPlayerLoadListener(this, item),
                new AudioPlayerInfoErrorRunnable(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            return progressDialog;
        }
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(getTrackText())
                    .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startService(new Intent("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", path));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private String getTrackText() {
        return getString(R.string.track_info_comment, artist, album, year, comment, path);
    }

    /**
     * Called on the loader's thread: the track's tags go to AudioPlayerTrackInfoCallback, a track
     * with none goes to AudioPlayerShowInfoRunnable, both on the main thread.
     */
    static void onCatalogLoaded(Audioplayer_1608618516_959981efbb activity, AudioItem item, AudioCatalog catalog) {
        AudioCatalogLoader.deliver(activity, catalog, new AudioPlayerTrackInfoCallback(activity, item),
                new AudioPlayerShowInfoRunnable(activity, item));
    }

    /**
     * Blanks the track fields.
     */
    static void resetTrackFields(Audioplayer_1608618516_959981efbb activity) {
        activity.title = "";
        activity.artist = "";
        activity.album = "";
        activity.year = "";
        activity.comment = "";
        activity.path = "";
        activity.infoReady = false;
    }

    /**
     * Drops the dialog 2 of an earlier track, so the next showDialog(2) builds it from the fields.
     */
    static void clearPreviousTrack(Audioplayer_1608618516_959981efbb activity) {
        activity.removeDialog(2);
    }

    /**
     * Shows the track fields above the list.
     */
    static void updateTrackDisplay(Audioplayer_1608618516_959981efbb activity) {
        activity.trackView.setText(activity.title + "\n" + activity.getTrackText());
    }
}
