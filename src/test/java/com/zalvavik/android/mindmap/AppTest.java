/*
 * The Robolectric tests extend this. setUpApp runs before each test, and writeMap, load and start
 * let a test put MAP on disk, read it back through MindMapStorage or open a screen on it. Because
 * the AsyncTask executor runs work inline and idle drains the main looper, a test can assert right
 * after each call.
 */
package com.zalvavik.android.mindmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The tests' shared setup: storage mounted and granted, map loading and saving run at once, and a
 * sample map.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Root; Alpha on the left, coloured, linked, with a child; Beta with a relative link; a
     * rich-text node with a note.
     */
    public static final String MAP = "<map version=\"1.0.1\"><node ID=\"ID_root\" TEXT=\"Root\">"
            + "<node ID=\"ID_a\" TEXT=\"Alpha\" POSITION=\"left\" COLOR=\"#ff0000\""
            + " BACKGROUND_COLOR=\"#ffff00\" LINK=\"http://example.com/\">"
            + "<node ID=\"ID_a1\" TEXT=\"Alpha one\"/></node>"
            + "<node ID=\"ID_b\" TEXT=\"Beta\" POSITION=\"right\" LINK=\"notes/b.txt\"/>"
            + "<node ID=\"ID_c\"><richcontent TYPE=\"NODE\"><html><body><p>Gamma</p></body></html>"
            + "</richcontent><richcontent TYPE=\"NOTE\"><html><body><p>A note</p></body></html>"
            + "</richcontent></node></node></map>";

    protected FreemindViewer app;

    @Before
    public void setUpApp() {
        // Casting to FreemindViewer lets tests read the shared map and current node that screens
        // set.
        app = (FreemindViewer) RuntimeEnvironment.getApplication();
        // Runnable::run executes each AsyncTask on the calling thread, so loading and saving
        // finish before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions start granted. A test needing a denial revokes one afterwards, as
        // CreateNewActivityTest does.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected static Uri writeMap(String xml) throws Exception {
        // Every call writes the same test.mm, so it overwrites the previous map and returns the
        // same URI. Tests that reload after a save rely on this.
        File file = new File(Environment.getExternalStorageDirectory(), "test.mm");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    protected static MindMapDocument load(Uri uri) throws Exception {
        return new MindMapStorage().loadMindMap(uri, RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** Starts a screen on a map and lets the map load. */
    protected static <T extends Activity> T start(Class<T> screen, Uri map) {
        // setup() takes the screen through create, start and resume with the map URI as intent
        // data.
        T activity = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen).setData(map)).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the screen that activity started last. */
    protected static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started screens. With none left it returns null and this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
