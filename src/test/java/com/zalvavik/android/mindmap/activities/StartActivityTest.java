/*
 * Checks which screen StartActivity opens. launch creates it with an ACTION_MAIN intent, expects
 * it to finish at once, and returns the intent it started. The choice depends on whether a map Uri
 * came with the intent and on RecentFilesDatabase, whose newest entry, and that entry's view
 * string, pick the screen.
 */
package com.zalvavik.android.mindmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalvavik.android.mindmap.AppTest;
import com.zalvavik.android.mindmap.R;
import com.zalvavik.android.mindmap.RecentFile;
import com.zalvavik.android.mindmap.RecentFilesDatabase;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTest {

    /** Starts the app as the launcher does, or with a map handed in; the screen it opens. */
    private static Intent launch(Uri map) {
        // Running create alone is enough for StartActivity to choose and finish; a null map gives
        // the launcher's plain intent.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).setData(map)).create().get();
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void withNoRecentMapTheGetStartedScreenOpens() {
        Intent next = launch(null);
        assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());
        // GetStartedActivity is built from the intent StartActivity produced, so its welcome text
        // is checked as the user would first see it.
        GetStartedActivity screen = Robolectric.buildActivity(GetStartedActivity.class, next).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.get_started)).getText().toString().startsWith("Welcome"));
    }

    @Test
    public void aMapHandedInOpensInTheViewItWasLastShownIn() throws Exception {
        Uri uri = writeMap(MAP);
        // A map with no record opens in MainActivity. Once it is recorded with the view "MAP", it
        // opens in GraphActivity instead.
        Intent next = launch(uri);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());
        new RecentFilesDatabase(app).saveRecent(new RecentFile(uri.toString(), new Date(), "MAP"));
        assertEquals(GraphActivity.class.getName(), launch(uri).getComponent().getClassName());
    }

    @Test
    public void theNewestRecentMapReopensWhileReachableElseTheRecentScreen() throws Exception {
        Uri uri = writeMap(MAP);
        RecentFilesDatabase db = new RecentFilesDatabase(app);
        // A reachable newest entry recorded as "LIST" reopens in MainActivity. A newer entry for a
        // missing file then leads to RecentActivity, even though the older map is still reachable.
        db.saveRecent(new RecentFile(uri.toString(), new Date(1000), "LIST"));
        Intent next = launch(null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());

        db.saveRecent(new RecentFile("file:///gone/away.mm", new Date(2000), "LIST"));
        assertEquals(RecentActivity.class.getName(), launch(null).getComponent().getClassName());
    }
}
