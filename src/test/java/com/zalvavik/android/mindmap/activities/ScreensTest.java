/*
 * Exercises the activities that lead to a map. Each is built with
 * Robolectric.buildActivity(...).setup() or opened through start, and each is checked by the
 * intents it starts, read back through its shadow or the started helper. Results that a real
 * picker would deliver are fed back by hand with receiveResult. Recent files are seeded through
 * RecentFilesDatabase before RecentActivity is set up, and the test expects its list to be filled
 * by the end of setup.
 */
package com.zalvavik.android.mindmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavik.android.mindmap.AppTest;
import com.zalvavik.android.mindmap.R;
import com.zalvavik.android.mindmap.RecentFile;
import com.zalvavik.android.mindmap.RecentFilesDatabase;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The screens around the maps: get started, recent files, help, and the menu that reaches them. */
public class ScreensTest extends AppTest {

    @Test
    public void getStartedCreatesOrOpensAMap() {
        GetStartedActivity screen = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // The click handlers are called directly with a null View.
        screen.createButtonClicked(null);
        assertEquals(CreateNewActivity.class.getName(), started(screen));

        screen.openButtonClicked(null);
        // Open asks the system picker for a result with ACTION_OPEN_DOCUMENT. The result is fed
        // back by hand with the read and write grant flags a picker returns.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aa.mm");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The chosen Uri's permission is persisted, so the map stays reachable later.
        // StartActivity is then started with the Uri to decide which screen shows it.
        assertEquals(chosen, screen.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chosen, open.getData());
    }

    @Test
    public void recentFilesListsReachableMapsAndReopensThem() throws Exception {
        Uri uri = writeMap(MAP);
        RecentFilesDatabase db = new RecentFilesDatabase(app);
        // The newer entry points at a file that does not exist and the older one at the real map.
        // Just the reachable one is listed, and the other is removed from the database as well.
        db.saveRecent(new RecentFile("file:///gone/away.mm", new Date(2000), "LIST"));
        db.saveRecent(new RecentFile(uri.toString(), new Date(1000), "MAP"));
        RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
        ListView list = recent.findViewById(R.id.listViewRecent);
        assertEquals(1, list.getAdapter().getCount());
        // Rows are laid out after the looper runs, so it idles before reading the first row, which
        // shows the file name test.mm.
        idle();
        assertEquals("test.mm", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertEquals(1, db.getRecentFiles().size());

        // Clicking the row reopens the map through StartActivity rather than straight into a map
        // screen.
        list.performItemClick(list.getChildAt(0), 0, 1);
        Intent open = shadowOf(recent).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(uri, open.getData());
    }

    @Test
    public void helpShowsTheMapsFolder() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String text = ((TextView) help.findViewById(R.id.help_text)).getText().toString();
        // The help text doubles as the failure message, so a miss shows what the screen said. The
        // expected path is the mindmaps folder under external storage.
        assertTrue(text, text.contains(new File(Environment.getExternalStorageDirectory(), "mindmaps").getPath()));
    }

    @Test
    public void theMenuReachesEveryScreen() throws Exception {
        MainActivity main = start(MainActivity.class, writeMap(MAP));
        // The two arrays are parallel: each menu item must start the screen at the same index.
        int[] items = {R.id.menu_new, R.id.menu_recent, R.id.menu_help, R.id.menu_donate};
        Class<?>[] screens = {CreateNewActivity.class, RecentActivity.class, HelpActivity.class, DonateActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), started(main));
        }
        // Open from the menu goes to the same document picker as the get started screen.
        shadowOf(main).clickMenuItem(R.id.menu_open);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
