/*
 * Checks DbHelper's playlist storage on a fresh database: it starts with exactly one playlist
 * flagged as default, insertOrUpdatePlayList inserts a new playlist and updates a saved one in
 * place, and deletePlaylist removes it again. The helper is the process-wide shared instance and
 * is closed after each test.
 */
package com.norsanix.wendaolesson.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.model.Playlist;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * The shared helper for the application context; closing it in tearDown makes the next use
     * open the next test's database.
     */
    private final DbHelper mDb = DbHelper.sharedInstance(CourseApplication.getContext());

    @After
    public void tearDown() {
        mDb.close();
    }

    /**
     * Linear search by name over the stored playlists; null when none matches.
     */
    private Playlist find(String name) {
        for (Playlist playlist : mDb.getPlaylist()) {
            if (name.equals(playlist.name)) {
                return playlist;
            }
        }
        return null;
    }

    @Test
    public void playlistIsSavedRenamedAndDeletedBesideTheDefaultOne() {
        // The new database holds the default playlist, found by its isDefault flag.
        List<Playlist> lists = mDb.getPlaylist();
        assertEquals(1, lists.size());
        assertTrue(lists.get(0).isDefault);

        Playlist added = new Playlist();
        added.name = "数学";
        mDb.insertOrUpdatePlayList(added);
        Playlist saved = find("数学");
        assertFalse(saved.isDefault);
        // The insert gave the row an id of its own, neither -1 nor the default list's.
        assertNotEquals(-1, saved.id);
        assertNotEquals(lists.get(0).id, saved.id);

        saved.name = "语文";
        mDb.insertOrUpdatePlayList(saved);
        // Saving with the same id renames rather than adds: the count stays 2 and the id is kept.
        assertEquals(2, mDb.getPlaylist().size());
        assertEquals(saved.id, find("语文").id);

        mDb.deletePlaylist(saved);
        lists = mDb.getPlaylist();
        assertEquals(1, lists.size());
        assertTrue(lists.get(0).isDefault);
    }
}
