/*
 * Drives MainActivity under Robolectric against a small map written by writeMap(MAP). Each test
 * checks what the screen shows and what it writes back, read again through load(uri). Each test
 * opens the map with start, then works the ListView through clicks, menu items, synthetic touches
 * and hand-fed activity results. It asserts on row titles, the action bar title, started intents,
 * toasts and the saved tree. The helpers turn the list into one comparable string and fake the
 * gestures. The action-mode tests read main.actionMode, which they expect to be set after press
 * has checked a row.
 */
package com.zalvavik.android.mindmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;

import com.zalvavik.android.mindmap.AppTest;
import com.zalvavik.android.mindmap.MindMapDocumentTest;
import com.zalvavik.android.mindmap.MindMapNode;
import com.zalvavik.android.mindmap.R;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /**
     * Puts each row's display text followed by a ';', so the root's three children give
     * "Alpha;Beta;Gamma...;" and an empty list gives an empty string. Comparing the whole string
     * checks order and count in one assertion.
     */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((MindMapNode) list.getAdapter().getItem(i)).getDisplayText()).append(';');
        }
        return titles.toString();
    }

    /**
     * Builds one MotionEvent with down time and event time both set to now, x fixed at 10 and no
     * meta state, then dispatches it to the view. Only y varies, because the rows are stacked
     * vertically.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /** A long press on a row: the touch that lands on it, then the check that starts selection. */
    private static void press(ListView list, int position) {
        // Running the looper first lets the list lay out its rows; before that getChildAt can
        // return null.
        idle();
        View row = list.getChildAt(position);
        // The y is the row's vertical middle, e.g. top 100 and height 50 give 125, so the down
        // lands inside that row and a later move drags from it.
        touch(list, MotionEvent.ACTION_DOWN, row.getTop() + row.getHeight() / 2f);
        list.setItemChecked(position, true);
    }

    @Test
    public void showsTheRootsChildrenAndGoesDownAndBackUp() throws Exception {
        // The progress view must be gone once the map has loaded.
        MainActivity main = start(MainActivity.class, writeMap(MAP));
        ListView list = main.findViewById(R.id.listView1);
        assertEquals("Alpha;Beta;Gamma...;", titles(list));
        assertEquals("Root", main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());

        // Rows are bound fresh from the adapter with no recycled view, so Alpha must show the
        // node's text colour, background colour, icon and link button.
        View alpha = list.getAdapter().getView(0, null, list);
        assertEquals(Color.RED, ((TextView) alpha.findViewById(R.id.label)).getCurrentTextColor());
        assertEquals(Color.YELLOW, ((ColorDrawable) alpha.getBackground()).getColor());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.icon).getVisibility());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.button_send).getVisibility());
        // Gamma is shown as a note: its plain label is gone and the note view shows. Its icon slot
        // is INVISIBLE rather than GONE, so the row still keeps the icon's room.
        View gamma = list.getAdapter().getView(2, null, list);
        assertEquals(View.GONE, gamma.findViewById(R.id.label).getVisibility());
        assertEquals(View.VISIBLE, gamma.findViewById(R.id.note).getVisibility());
        assertEquals(View.INVISIBLE, gamma.findViewById(R.id.icon).getVisibility());

        // Clicking Beta leaves the list unchanged, while clicking Alpha descends to its single
        // child and retitles the action bar.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Alpha;Beta;Gamma...;", titles(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Alpha one;", titles(list));
        assertEquals("Alpha", main.getSupportActionBar().getTitle());
        // Back below the root goes up one level without finishing; at the root, as at the end of
        // this test, it finishes the activity.
        main.onBackPressed();
        assertEquals("Alpha;Beta;Gamma...;", titles(list));
        assertFalse(main.isFinishing());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The action bar's home item goes up just as back does.
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        assertEquals("Root", main.getSupportActionBar().getTitle());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFileThatIsNotAMapGivesTheToast() throws Exception {
        // An HTML document fails to load as a map, and the user is told so by this toast.
        start(MainActivity.class, writeMap("<html><body/></html>"));
        assertEquals("Could not open file. Make sure it is a valid FreeMind file (*.mm).",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenDirectlyOrBesideTheMap() throws Exception {
        MainActivity main = start(MainActivity.class, writeMap(MAP));
        ListView list = main.findViewById(R.id.listView1);
        // Alpha's link is absolute, so its send button starts a view of that exact Uri.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_send).performClick();
        assertEquals(Uri.parse("http://example.com/"), shadowOf(main).getNextStartedActivity().getData());

        View beta = list.getAdapter().getView(1, null, list);
        beta.findViewById(R.id.button_send).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Beta's link is relative, so it resolves against the map's folder (the map Uri with
        // test.mm swapped for notes/b.txt) and is opened as text/plain.
        assertEquals(writeMap(MAP).toString().replace("test.mm", "notes/b.txt"), view.getData().toString());
        assertEquals("text/plain", view.getType());

        // openLink takes the address from the clicked view's tag, so any view carrying a URL
        // string can be passed.
        View https = new View(main);
        https.setTag("https://example.com/");
        main.openLink(https);
        assertEquals(Uri.parse("https://example.com/"), shadowOf(main).getNextStartedActivity().getData());

        // The same map as a read-only content Uri: relative links still resolve beside it, and the
        // note's WebView gets the map's folder as base URL, so links inside a note resolve there
        // too.
        Uri content = MindMapDocumentTest.readOnlyMap();
        main = start(MainActivity.class, content);
        list = main.findViewById(R.id.listView1);
        list.getAdapter().getView(1, null, list).findViewById(R.id.button_send).performClick();
        assertEquals(content.toString().replace("test.mm", "notes/b.txt"),
                shadowOf(main).getNextStartedActivity().getData().toString());
        WebView note = list.getAdapter().getView(2, null, list).findViewById(R.id.note);
        assertEquals(content.toString().replace("test.mm", ""), shadowOf(note).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void theMapIsSharedAsXml() throws Exception {
        Uri uri = writeMap(MAP);
        MainActivity main = start(MainActivity.class, uri);
        // Rebuilding the menu and running the looper lets the ShareActionProvider receive its
        // share intent before the chooser model is read.
        main.invalidateOptionsMenu();
        idle();
        // The provider hands the intent to its package-private chooser model.
        Class<?> chooser = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = chooser.getMethod("get", Context.class, String.class);
        Method getIntent = chooser.getMethod("getIntent");
        // setAccessible is needed because the class is not public. get is static, hence the null
        // receiver, and it is keyed by the same history file name the provider uses.
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, main, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The map is shared as an XML stream that points at the very Uri it was opened from.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/xml", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anAddFromTheMenuIsSavedOrOnBackRemoved() throws Exception {
        Uri uri = writeMap(MAP);
        MainActivity main = start(MainActivity.class, uri);
        ListView list = main.findViewById(R.id.listView1);

        // The add item starts EditActivity for a result. Robolectric does not launch it, so the
        // editor is built from that same intent and its result is handed back by hand.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_add));
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.edit_text)).setText("Delta");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_save));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // After RESULT_OK, Delta shows last in the list and is already the root's fourth child in
        // the saved file.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Alpha;Beta;Gamma...;Delta;", titles(list));
        assertEquals("Delta", load(uri).getRootNode().getChildren().get(3).getText());

        // A second add that the editor cancels with back must leave both the list and the file at
        // four children.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertEquals("Alpha;Beta;Gamma...;Delta;", titles(list));
        assertEquals(4, load(uri).getRootNode().getChildren().size());
    }

    @Test
    public void theActionModeAddsUnderEditsAndDeletesTheSelectedNodes() throws Exception {
        Uri uri = writeMap(MAP);
        MainActivity main = start(MainActivity.class, uri);
        ListView list = main.findViewById(R.id.listView1);

        // Pressing Beta makes it the current node; with one row selected, the edit item is
        // offered.
        press(list, 1);
        assertEquals("Beta", app.getCurrentNode().getText());
        assertTrue(main.actionMode.getMenu().findItem(R.id.menu_edit).isVisible());
        // Add from the action mode puts the new node under the selected one, so the current node's
        // parent is Beta while EditActivity opens.
        main.actionMode.getMenu().performIdentifierAction(R.id.menu_add, 0);
        assertEquals("Beta", app.getCurrentNode().getParent().getText());
        assertEquals(EditActivity.class.getName(), started(main));
        // A cancelled result after add or after edit must leave the three rows as they were.
        shadowOf(main).receiveResult(new Intent(main, EditActivity.class), Activity.RESULT_CANCELED, null);

        press(list, 1);
        main.actionMode.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        assertEquals(EditActivity.class.getName(), started(main));
        shadowOf(main).receiveResult(new Intent(main, EditActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("Alpha;Beta;Gamma...;", titles(list));

        // With two rows checked, edit is hidden because it acts on one node. Delete asks for
        // confirmation first, and the positive button removes both nodes.
        press(list, 0);
        list.setItemChecked(1, true);
        assertFalse(main.actionMode.getMenu().findItem(R.id.menu_edit).isVisible());
        main.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the dialog's click has run, the action mode has ended and been cleared, and the
        // file keeps a single child.
        idle();
        assertEquals("Gamma...;", titles(list));
        assertNull(main.actionMode);
        assertEquals(1, load(uri).getRootNode().getChildren().size());
    }

    @Test
    public void draggingARowDownMovesItsNodeAndWritesTheFile() throws Exception {
        Uri uri = writeMap(MAP);
        MainActivity main = start(MainActivity.class, uri);
        ListView list = main.findViewById(R.id.listView1);
        View row = list.getChildAt(0);
        press(list, 0);
        // The move goes 1.6 row heights below row 0's top, which is past the middle of row 1. With
        // rows 100 high starting at 0, y is 160, 10 below Beta's midpoint at 150, and Alpha and
        // Beta swap.
        touch(list, MotionEvent.ACTION_MOVE, row.getTop() + row.getHeight() * 1.6f);
        idle();
        touch(list, MotionEvent.ACTION_UP, row.getTop() + row.getHeight() * 1.6f);
        // Running the looper a second ahead lets delayed work after the drop finish before the
        // list and the file are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Beta;Alpha;Gamma...;", titles(list));
        assertEquals("Alpha", load(uri).getRootNode().getChildren().get(1).getText());
    }

    @Test
    public void aDragCancelledAfterItsRowScrolledAwayLeavesTheOrder() throws Exception {
        // Forty plain children make the list taller than the screen, so it can scroll.
        StringBuilder map = new StringBuilder("<map><node TEXT=\"Root\">");
        for (int i = 0; i < 40; i++) {
            map.append("<node TEXT=\"N").append(i).append("\"/>");
        }
        MainActivity main = start(MainActivity.class, writeMap(map.append("</node></map>").toString()));
        ListView list = main.findViewById(R.id.listView1);
        press(list, 0);
        // Scrolling to row 30 takes the pressed row out of view before the gesture is cancelled at
        // y 0. The first node, read by its raw text, must still be N0.
        list.setSelection(30);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(list.getFirstVisiblePosition() > 0);
        touch(list, MotionEvent.ACTION_CANCEL, 0);
        assertEquals("N0", ((MindMapNode) list.getAdapter().getItem(0)).getText());
    }

    @Test
    public void aReadOnlyMapOffersNoEditingAndIsNotWritten() throws Exception {
        Uri uri = MindMapDocumentTest.readOnlyMap();
        MainActivity main = start(MainActivity.class, uri);
        // Opening a read-only map warns at once.
        assertEquals("Edit mode not supported", ShadowToast.getTextOfLatestToast());
        // Passing a fresh RoboMenu to onCreateOptionsMenu shows which items the activity puts in:
        // add is absent, and the graph view stays visible.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_add));
        assertTrue(menu.findItem(R.id.menu_view_graph).isVisible());
        ListView list = main.findViewById(R.id.listView1);
        // The action mode still opens on a press, but add, edit and delete are all hidden.
        press(list, 1);
        assertFalse(main.actionMode.getMenu().findItem(R.id.menu_add).isVisible());
        assertFalse(main.actionMode.getMenu().findItem(R.id.menu_edit).isVisible());
        assertFalse(main.actionMode.getMenu().findItem(R.id.menu_delete).isVisible());
        // A move is still attempted, and a toast reports that nothing was written.
        main.moveSelectedItem(0);
        assertEquals("File is readonly, changes not saved", ShadowToast.getTextOfLatestToast());
    }
}
