/*
 * Checks AudioCacheMap on its own, under Robolectric so main-looper work can be driven by hand. It
 * covers least-recently-used eviction, where the evicted entry's file is removed and reported
 * through the constructor's callback. It also covers createFileName giving each URI a name no
 * other entry holds, and merge copying only the entries the target lacks.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void evictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2 here, and each callback call is recorded as one "uri path success" string,
        // so the whole history compares as a single list.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + toPath + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String name : new String[] {"a", "b"}) {
            map.setFileName(name, name + ".mp3");
            map.setCached(name, true);
            assertTrue(new File(map.getPath(name)).createNewFile());
        }
        String pathA = map.getPath("a"), pathB = map.getPath("b");
        // Reading a's status makes it the more recently used entry, so adding c as a third entry
        // must push out b, not a.
        map.getStatus("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        long end = System.currentTimeMillis() + 5000;
        // The deletion callback arrives later through the main looper, so the looper is idled
        // until a report comes in or five seconds pass.
        while (deleted.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[b " + pathB + " true]", deleted.toString());
        assertFalse(new File(pathB).exists());
        assertTrue(new File(pathA).exists());
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a") && map.contains("c"));
    }

    @Test
    public void createFileNameNeverRepeatsAnotherEntrysName() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // All three URIs end in song.mp3, so each later one gets the next -N suffix; the third
        // shows that an extra path segment and a query leave the base name alone.
        String[] uris = {"http://a.com/song.mp3", "http://b.com/song.mp3", "http://c.com/x/song.mp3?id=1"};
        String[] names = {"song.mp3", "song-1.mp3", "song-2.mp3"};
        for (int i = 0; i < uris.length; i++) {
            assertEquals(names[i], map.createFileName(uris[i]));
            map.setFileName(uris[i], names[i]);
        }
        // An entry's own name is not another entry's, so asking again gives it back
        assertEquals("song-1.mp3", map.createFileName(uris[1]));
    }

    @Test
    public void mergeAddsOnlyMissingEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("u1", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("u1", CacheItem.Status.ERROR);
        other.setIndexStatus("u2", 4, CacheItem.Status.QUEUED);
        // u1 is in both maps and keeps this map's DOWNLOADED status; u2 is only in other and
        // arrives with its index 4.
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("u1"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("u2"));
        assertEquals(4, map.getItem("u2").index);
    }
}
