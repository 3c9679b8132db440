/*
 * These tests check loading, node lookup and creation, keywords, JSON and the recent-files table,
 * each against a fresh test.mm written from MAP. ReadOnlyProvider and readOnlyMap serve that file
 * through a content: URI that opens only for reading. MindMapStorage's write probe then fails
 * there, and the map loads read-only.
 */
package com.zalvavik.android.mindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MindMapDocumentTest extends AppTest {

    /** Serves test.mm for reading only, as a provider without write access does. */
    public static class ReadOnlyProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only mode "r" succeeds, so the "wa" probe gets FileNotFoundException, which
            // isWritable treats as not writable.
            if (!"r".equals(mode)) {
                throw new FileNotFoundException("read-only");
            }
            // The URI's path is the file's real path, so the provider reads test.mm directly.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A copy of MAP served read-only through a content: URI. */
    public static Uri readOnlyMap() throws Exception {
        Robolectric.setupContentProvider(ReadOnlyProvider.class, "maps");
        return Uri.parse("content://maps" + writeMap(MAP).getPath());
    }

    @Test
    public void aFileThatCannotBeWrittenLoadsReadOnly() throws Exception {
        // The same file by its file: URI is writable, so only the provider makes the difference.
        assertFalse(load(writeMap(MAP)).isReadOnly());
        MindMapDocument map = load(readOnlyMap());
        assertTrue(map.isReadOnly());
        assertEquals("Root", map.getRootNode().getText());
    }

    @Test
    public void whatIsNotAMapDoesNotLoad() throws Exception {
        // Unparseable text fails in the parser. A map with no node, and a node under html, fail
        // the constructor's check.
        for (String xml : new String[] {"not xml", "<map version=\"1.0.1\"></map>", "<html><node/></html>"}) {
            try {
                load(writeMap(xml));
                fail(xml);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void keywordsAreTheColoursUsedEachOnceInTheOrderFirstSeen() throws Exception {
        MindMapDocument map = load(writeMap(MAP));
        // The expected order shows Alpha's two colours from MAP come first. Setting #ffff00 again
        // on Alpha one adds nothing, and #00ff00 goes last.
        map.findNodeById("ID_b").updateColor("#00ff00");
        map.findNodeById("ID_a1").updateBackgroundColor("#ffff00");
        assertEquals("[#ff0000, #ffff00, #00ff00]", map.getKeywords().toString());
    }

    @Test
    public void aCreatedNodeIsFoldedUntilItsFirstUpdateAndSavedWithIt() throws Exception {
        Uri uri = writeMap(MAP);
        MindMapDocument map = load(uri);
        MindMapNode root = map.getRootNode();
        MindMapNode node = map.createNode(root);
        assertTrue(node.isFolded());
        // hasText holds even though createNode set TEXT to the empty string.
        assertTrue(node.hasText());
        // A second created node draws a different id and is never added to the tree.
        assertNotEquals(node.getId(), map.createNode(root).getId());
        root.addChild(node);
        node.updateText("Delta");
        // The first update clears the folded mark that createNode set.
        assertFalse(node.isFolded());
        assertNull(map.findNodeById("ID_none"));

        // The save writes to the same test.mm, so reloading uri reads Delta back under the root.
        new MindMapStorage().saveMindMap(map, app);
        MindMapNode saved = load(uri).findNodeById(node.getId());
        assertEquals("Delta", saved.getText());
        assertTrue(saved.getParent().isRoot());
    }

    @Test
    public void theJsonIsTheRootNodeWithItsChildren() throws Exception {
        String json = load(writeMap(MAP)).toJson();
        assertTrue(json, json.startsWith("{\"id\":\"ID_root\",\"name\":\"Root\",\"position\":\"right\""));
        assertTrue(json, json.contains("{\"id\":\"ID_a\",\"name\":\"Alpha\",\"position\":\"left\","
                + "\"color\":\"#ff0000\",\"backgroundColor\":\"#ffff00\",\"children\":[{\"id\":\"ID_a1\""));
        assertTrue(json, json.contains("\"name\":\"\\u003chtml"));
    }

    @Test
    public void recentFilesAreNewestFirstOneEntryPerUri() {
        RecentFilesDatabase db = new RecentFilesDatabase(app);
        db.saveRecent(new RecentFile("file:///a.mm", new Date(1000), "LIST"));
        db.saveRecent(new RecentFile("file:///b.mm", new Date(3000), "LIST"));
        // The second save of a.mm replaces its first row, so three entries remain, dated 3000,
        // 2000 and 500.
        db.saveRecent(new RecentFile("file:///a.mm", new Date(2000), "MAP"));
        db.saveRecent(new RecentFile("file:///c.mm", new Date(500), "LIST"));
        List<String> uris = new ArrayList<String>();
        for (RecentFile file : db.getRecentFiles()) {
            uris.add(file.getUri());
        }
        assertEquals("[file:///b.mm, file:///a.mm, file:///c.mm]", uris.toString());
        assertEquals("MAP", db.findRecent("file:///a.mm").getTitle());
        db.removeRecent(db.findRecent("file:///a.mm"));
        assertNull(db.findRecent("file:///a.mm"));
    }
}
