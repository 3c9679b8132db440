/*
 * Shows the loaded mind map as a drill-down list. The list holds the children of currentNode, and
 * tapping a node that has children descends into it. Back or the up button climbs one level until
 * the root, recognized as the node that is its own parent. A long press enters a multi-select
 * action mode whose menu follows the selection count and whether the map is read-only; the chosen
 * nodes stay in selectedNodes for the base class. Link rows call openLink, which opens web
 * addresses directly and resolves other paths against the folder of the opened file.
 */
package com.zalvavik.android.mindmap.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvavik.android.mindmap.FreemindViewer;
import com.zalvavik.android.mindmap.MindMapDocument;
import com.zalvavik.android.mindmap.MindMapNode;
import com.zalvavik.android.mindmap.NodeAdapter;
import com.zalvavik.android.mindmap.R;
import com.zalvavik.android.mindmap.RecentFile;
import com.zalvavik.android.mindmap.RecentFilesDatabase;
import com.zalvavik.android.mindmap.views.DynamicListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends MapBaseActivity {

    /**
     * Filled by onItemCheckedStateChanged and emptied when the action mode ends; the base class
     * reads it through getSelectedItems.
     */
    private List<MindMapNode> selectedNodes = new ArrayList<MindMapNode>();

    /**
     * The node whose children the list currently shows; null until a map is loaded.
     */
    private MindMapNode currentNode;

    private String getBaseUrl() {
        try {
            String uri = getIntent().getData().toString();
            return uri.substring(0, uri.lastIndexOf('/') + 1);
        } catch (Exception ex) {
            return null;
        }
    }

    private void navigateToParent() {
        final ListView listviewNodes = (ListView) findViewById(R.id.listView1);
        final NodeAdapter adapter = (NodeAdapter) listviewNodes.getAdapter();
        listviewNodes.removeAllViewsInLayout();
        // The parent's children are shown first, then currentNode moves up, so the title and later
        // back presses refer to the new level.
        adapter.showChildrenOf(currentNode.getParent());
        currentNode = currentNode.getParent();
        getSupportActionBar().setTitle(
                currentNode.getText() != null ? currentNode.getText()
                        : currentNode.getSummary());
    }

    @Override
    protected void showCurrentNode() {
        showNode(currentNode);
    }

    /**
     * Shows node's children, with the node's text as the title, as a tap on it does.
     */
    private void showNode(MindMapNode node) {
        ListView lv = (ListView) findViewById(R.id.listView1);
        NodeAdapter adapter = (NodeAdapter) lv.getAdapter();
        lv.removeAllViewsInLayout();
        adapter.showChildrenOf(node);
        getSupportActionBar().setTitle(node.getText() != null ? node.getText() : node.getSummary());
    }

    @Override
    protected void addItem() {
        // An add from the options menu goes to the node whose children are on screen, not to a
        // selected row.
        editItem(currentNode);
    }

    @Override
    protected List<MindMapNode> getSelectedItems() {
        return selectedNodes;
    }

    @Override
    protected boolean onHomeSelected(MenuItem item){
        // Returns false at the top level so the caller can fall back to its own handling.
        return tryNavigateToParent();
    }

    @Override
    public void onMapLoaded(MindMapDocument doc) {
        // Stored with "LIST" so StartActivity reopens this file in the list view.
        new RecentFilesDatabase(this).saveRecent(new RecentFile(doc.getUri()
                .toString(), new Date(), "LIST"));
        List<MindMapNode> rootNodes = new ArrayList<MindMapNode>();
        rootNodes.add(doc.getRootNode());
        // The adapter starts with only the root, then showChildrenOf switches it to the root's
        // children, so the first screen lists the root's direct children.
        final NodeAdapter adapter = new NodeAdapter(this,
                android.R.layout.simple_list_item_1, android.R.id.text1,
                rootNodes);
        final DynamicListView listviewNodes = (DynamicListView) findViewById(R.id.listView1);
        listviewNodes.setAdapter(adapter);

        MindMapNode mindMapNode = doc.getRootNode();
        currentNode = mindMapNode;
        getSupportActionBar().setTitle(
                mindMapNode.getText() != null ? mindMapNode.getText()
                        : mindMapNode.getSummary());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listviewNodes.removeAllViewsInLayout();
        adapter.showChildrenOf(mindMapNode);
    }

    @Override
    protected void refreshView() {
        ListView lv = (ListView) findViewById(R.id.listView1);
        NodeAdapter adapter = (NodeAdapter) lv.getAdapter();
        lv.removeAllViewsInLayout();
        adapter.showChildrenOf(currentNode);
    }

    @Override
    public void onBackPressed() {
        // A node whose parent equals itself is the root. There, or before any map is loaded, back
        // leaves the activity as usual.
        if (currentNode != null && !currentNode.getParent().equals(currentNode)) {
            navigateToParent();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupLayout(savedInstanceState, R.layout.activity_main);

        final DynamicListView listView = (DynamicListView) findViewById(R.id.listView1);
        // In modal multiple choice, a long press starts the action mode run by the listener set
        // below, and each check or uncheck is reported through onItemCheckedStateChanged.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, int position, long id) {
                final NodeAdapter adapter = (NodeAdapter) parent.getAdapter();
                MindMapNode mindMapNode = adapter.getItem(position);
                // Tapping a leaf does nothing; only a node with children changes the level and the
                // title.
                if (mindMapNode.hasChildren()) {
                    currentNode = mindMapNode;
                    ListView lv = (DynamicListView) findViewById(R.id.listView1);
                    lv.removeAllViewsInLayout();
                    adapter.showChildrenOf(mindMapNode);
                    getSupportActionBar().setTitle(
                            mindMapNode.getText() != null ? mindMapNode.getText()
                                    : mindMapNode.getSummary());
                }

            }
        });

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // The list view creates this mode itself, so the reference is stored here for the
                // base class and for the check in openLink.
                actionMode = mode;
                DynamicListView listview = (DynamicListView) findViewById(R.id.listView1);
                NodeAdapter adapter = (NodeAdapter) listview
                        .getAdapter();
                MindMapNode node = adapter.getItem(position);
                if (checked) {
                    // startDrag runs only when the first item gets checked, not on later ones.
                    if (selectedNodes.isEmpty()) {
                        listview.startDrag();
                    }
                    selectedNodes.add(node);
                } else {
                    selectedNodes.remove(node);
                }

                // With one node selected it becomes the application's current node; two or more
                // leave the current node unchanged.
                if (selectedNodes.size() == 1) {
                    ((FreemindViewer) getApplication())
                            .setCurrentNode(selectedNodes.get(0));
                }

                // The title shows the live count, such as "3 selected". invalidate reruns
                // onPrepareActionMode so the menu follows the new count.
                mode.setTitle(selectedNodes.size() + " selected");
                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_context, menu);
                inflater.inflate(R.menu.menu_add, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Unlike the graph view, a read-only map hides all three actions whatever the
                // selection size.
                if (((FreemindViewer) getApplication()).getMindMap().isReadOnly()) {
                    menu.findItem(R.id.menu_add).setVisible(false);
                    menu.findItem(R.id.menu_edit).setVisible(false);
                    menu.findItem(R.id.menu_delete).setVisible(false);
                    return true;
                }
                if (selectedNodes.size() > 1) {
                    menu.findItem(R.id.menu_add).setVisible(false);
                    menu.findItem(R.id.menu_edit).setVisible(false);
                    return true;
                }

                // Reached with zero or one node selected: add is offered, and edit only when
                // exactly one node is picked.
                menu.findItem(R.id.menu_add).setVisible(true);
                if (selectedNodes.size() == 1) {
                    menu.findItem(R.id.menu_edit).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_edit).setVisible(false);
                }

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Add and edit close the mode after acting, delete keeps it open, and unknown
                    // ids return false.
                    case R.id.menu_add:
                        addNode();
                        mode.finish();
                        return true;
                    case R.id.menu_delete:
                        deleteNodes();
                        return true;
                    case R.id.menu_edit: {
                        Intent intent = new Intent(getBaseContext(),
                                EditActivity.class);
                        startActivityForResult(intent, 1);
                        mode.finish();
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Forgets the selection whenever the mode ends, by any route.
                selectedNodes.clear();
                actionMode = null;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MindMapDocument doc = ((FreemindViewer) getApplication()).getMindMap();
        // The add item appears only once a map is loaded and writable; doc is null before loading.
        if (doc != null && !doc.isReadOnly()) {
            inflater.inflate(R.menu.menu_add, menu);
        }
        inflater.inflate(R.menu.menu_view_as_map, menu);
        inflater.inflate(R.menu.menu_share, menu);
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void openLink(View view) {
        // Link taps are ignored while nodes are being selected.
        if (actionMode != null) {
            return;
        }

        // The link text is read from the tapped view's tag.
        String uriString = (String) view.getTag();
        // Web links, "http:" and "https:", open directly. Everything else is resolved against the
        // directory of the open file.
        if (uriString.startsWith("http:") || uriString.startsWith("https:")) {
            Uri http = Uri.parse(uriString);
            Intent viewIntent = new Intent("android.intent.action.VIEW", http);
            startActivity(viewIntent);
            return;
        }
        String baseUrl = getBaseUrl();
        Uri uri = Uri.parse(baseUrl + uriString);
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        try {
            // The MIME type is looked up from the file extension of the URL-encoded link. Any
            // exception here, including no app able to open the URI, ends in a toast naming the
            // URI.
            viewIntent.setDataAndType(uri, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(uriString, "UTF-8"))));
            startActivity(viewIntent);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Could not open " + uri, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean tryNavigateToParent() {
        // False when nothing is loaded or the list already shows the root's children, so callers
        // can take another action.
        if (currentNode == null || currentNode.getParent().equals(currentNode)) {
            return false;
        }
        navigateToParent();
        return true;
    }
}
