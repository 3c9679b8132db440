/*
 * These tests check the graph screen, which loads a local HTML page into a WebView and gives it
 * the map as JSON through an interface named Android. The first test follows the page load, the
 * JSON and the view recorded in the recent files as the user switches between graph and list. The
 * second drives selection through that bridge and checks add, edit and delete in the action mode,
 * each saved to test.mm.
 */
package com.zalvavik.android.mindmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.zalvavik.android.mindmap.AppTest;
import com.zalvavik.android.mindmap.R;
import com.zalvavik.android.mindmap.RecentFilesDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class GraphActivityTest extends AppTest {

    @Test
    public void thePageDrawsTheMapFromTheBridge() throws Exception {
        Uri uri = writeMap(MAP);
        GraphActivity graph = start(GraphActivity.class, uri);
        WebView page = graph.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("file:///android_asset/mapview/tree.html", shadow.getLastLoadedUrl());
        // Only after onPageFinished does the screen load javascript:init(), so the script starts
        // on a finished page.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertEquals("javascript:init()", shadow.getLastLoadedUrl());
        GraphActivity.MapBridge bridge = (GraphActivity.MapBridge) shadow.getJavascriptInterface("Android");
        // The bridge returns exactly the shared map's toJson.
        assertEquals(app.getMindMap().toJson(), bridge.getMindmap());
        assertEquals("Root", graph.getSupportActionBar().getTitle());
        // Opening the graph records MAP as the title for this uri.
        assertEquals("MAP", new RecentFilesDatabase(graph).findRecent(uri.toString()).getTitle());

        assertTrue(shadowOf(graph).clickMenuItem(R.id.menu_view_list));
        assertEquals(MainActivity.class.getName(), started(graph));
        assertTrue(graph.isFinishing());
        // MainActivity, given no data, still records LIST against the same uri.
        MainActivity main = start(MainActivity.class, null);
        assertEquals("LIST", new RecentFilesDatabase(graph).findRecent(uri.toString()).getTitle());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_view_graph));
        assertEquals(GraphActivity.class.getName(), started(main));
    }

    @Test
    public void aSelectionIsAddedToEditedAndDeletedButTheRootStays() throws Exception {
        Uri uri = writeMap(MAP);
        GraphActivity graph = start(GraphActivity.class, uri);
        WebView page = graph.findViewById(R.id.webview);
        GraphActivity.MapBridge bridge = (GraphActivity.MapBridge) shadowOf(page).getJavascriptInterface("Android");

        // Idling after each bridge call lets the selection reach the action mode before it is
        // checked.
        bridge.selectNode("ID_b", true);
        idle();
        assertEquals("1 selected", graph.actionMode.getTitle());
        // Add creates a child of Beta and makes it the current node before opening the editor. The
        // action mode then ends and the page clears its marks.
        graph.actionMode.getMenu().performIdentifierAction(R.id.menu_add, 0);
        assertEquals("Beta", app.getCurrentNode().getParent().getText());
        assertEquals(EditActivity.class.getName(), started(graph));
        assertNull(graph.actionMode);
        assertEquals("javascript:clearMarkedNodes()", shadowOf(page).getLastLoadedUrl());
        // A RESULT_OK from the editor redraws the page, and test.mm now holds Beta's new child, so
        // the result also saved the map.
        shadowOf(graph).receiveResult(new Intent(graph, EditActivity.class), Activity.RESULT_OK, null);
        assertEquals("javascript:redraw()", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, load(uri).findNodeById("ID_b").getChildren().size());

        // With nothing selected, add puts the new node under the current node, which is the one
        // just added under Beta.
        shadowOf(graph).clickMenuItem(R.id.menu_add);
        assertEquals("Beta", app.getCurrentNode().getParent().getParent().getText());

        bridge.selectNode("ID_a", true);
        idle();
        graph.actionMode.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        assertEquals("Alpha", app.getCurrentNode().getText());
        assertEquals(EditActivity.class.getName(), started(graph));

        bridge.selectNode("ID_root", true);
        bridge.selectNode("ID_a", true);
        bridge.selectNode("ID_unknown", true);
        idle();
        // The unknown id is ignored, leaving the root and Alpha as the 2 selected. Deleting
        // removes Alpha and keeps the root, as the saved child ids show.
        assertEquals("2 selected", graph.actionMode.getTitle());
        graph.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[ID_b, ID_c]", childIds(uri));

        bridge.selectNode("ID_b", true);
        // clearSelection ends the action mode even with a node selected.
        bridge.clearSelection();
        idle();
        assertNull(graph.actionMode);
    }

    private static String childIds(Uri uri) throws Exception {
        StringBuilder ids = new StringBuilder();
        // Reloading test.mm makes the ids reflect what was saved, not the in-memory tree.
        for (com.zalvavik.android.mindmap.MindMapNode node : load(uri).getRootNode().getChildren()) {
            ids.append(ids.length() == 0 ? "" : ", ").append(node.getId());
        }
        return "[" + ids + "]";
    }
}
