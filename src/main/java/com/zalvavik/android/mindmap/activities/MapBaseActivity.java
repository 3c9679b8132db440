/*
 * Shared base for the map screens: it loads the mind map document in a background task once
 * storage permission is held, keeps it on the application object together with a current node, and
 * saves it in a background task after each delete, move or confirmed edit. Subclasses must call
 * setupLayout from their onCreate, which leads to the permission check, then LoadMapTask, then the
 * subclass's onMapLoaded. Adding a node first attaches a new child and opens EditActivity with
 * request code 1, and onActivityResult then saves it or removes it. Subclasses supply the redraw,
 * the selection and the home handling.
 */
package com.zalvavik.android.mindmap.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.zalvavik.android.mindmap.AdManager;
import com.zalvavik.android.mindmap.FreemindViewer;
import com.zalvavik.android.mindmap.MindMapDocument;
import com.zalvavik.android.mindmap.MindMapNode;
import com.zalvavik.android.mindmap.MindMapStorage;
import com.zalvavik.android.mindmap.R;

import java.util.List;

public abstract class MapBaseActivity extends BaseActivity {
    /**
     * Both storage permissions are requested together, but only the write permission is checked
     * before loading starts.
     */
    private static String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Set by subclasses when a selection mode starts; deleteNodes finishes it after deleting, and
     * finishActionMode tolerates it being null.
     */
    protected ActionMode actionMode;

    private ShareActionProvider shareActionProvider;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // Kept so setShareIntent can attach the intent; setShareIntent skips the call while this
        // is null.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        MindMapDocument document = ((FreemindViewer)getApplication()).getMindMap();
        // Sharing is only wired up when a map is already loaded, and the document's Uri is sent as
        // an XML stream.
        if (document != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, document.getUri());
            shareIntent.setType("application/xml");
            setShareIntent(shareIntent);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                addItem();
                return true;
            case R.id.menu_view_list:
                Intent newActivity;
                newActivity = new Intent(this, MainActivity.class);
                startActivity(newActivity);
                // Finishing replaces this screen instead of stacking the list and graph screens on
                // each other.
                finish();
                return true;
            case R.id.menu_view_graph:
                newActivity = new Intent(this, GraphActivity.class);
                startActivity(newActivity);
                finish();
                return true;
            case android.R.id.home:
                return onHomeSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean onHomeSelected(MenuItem item);

    protected abstract void addItem();


    protected abstract void refreshView();

    protected abstract void showCurrentNode();

    /**
     * The base has no parent to go to; the list screen climbs its levels.
     */
    public boolean tryNavigateToParent() {
        return false;
    }

    /**
     * The application's current node becomes the parent of the new child.
     */
    protected void addNode() {
        MindMapNode node = ((FreemindViewer) getApplication()).getCurrentNode();
        editItem(node);
    }

    public void deleteNodes() {
        new AlertDialog.Builder(this)
            .setTitle("Delete items")
            .setMessage("Delete selected items?")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List<MindMapNode> nodeList = getSelectedItems();

                    // Root nodes are never removed; every other selected node is detached from its
                    // parent.
                    for (MindMapNode node : nodeList) {
                        if (!node.isRoot()) {
                            node.removeFromParent();
                        }
                    }
                    // The map is saved once after all removals, then the view is redrawn and the
                    // selection mode is closed.
                    saveMap();
                    refreshView();
                    actionMode.finish();
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }

    protected abstract List<MindMapNode> getSelectedItems();

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }


    /**
     * Prefers the Uri in the launching intent: it parses that Uri and stores the result on the
     * application. Without a Uri it reuses the map the application already holds, which may be
     * null. Any exception is reported and yields null, which LoadMapTask turns into an error
     * toast.
     */
    protected MindMapDocument loadMindMap() {
        MindMapDocument document = null;
        try {
            Intent intent = getIntent();
            Uri data = intent.getData();
            if (data != null) {
                document = new MindMapStorage().loadMindMap(data, getContentResolver());
                ((FreemindViewer)getApplication()).setMindMap(document);
            } else {
                document = ((FreemindViewer)getApplication()).getMindMap();
            }
        } catch (Exception e) {
            ((FreemindViewer) getApplication()).reportException(this, e);
            return null;
        }
        return document;
    }

    /**
     * Saves whatever map the application holds when the task runs, off the main thread. A failure
     * is reported and returns false, so onPostExecute can show the toast on the main thread.
     */
    private class SaveMapTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            MindMapDocument document = ((FreemindViewer)getApplication()).getMindMap();
            try {
                new MindMapStorage().saveMindMap(document, getBaseContext());
            } catch (Exception e) {
                ((FreemindViewer)getApplication()).reportException(getBaseContext(), e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(getApplicationContext(), "Could not save mindmap", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void saveMap() {
        MindMapDocument document = ((FreemindViewer)getApplication()).getMindMap();
        // Read-only documents are never written; the change stays in memory and the user is told
        // it was not saved.
        if (document.isReadOnly()) {
            Toast.makeText(getApplicationContext(), "File is readonly, changes not saved",
                    Toast.LENGTH_LONG).show();
        } else {
            new SaveMapTask().execute();
        }
    }

    /**
     * Runs loadMindMap in the background. On success it warns if the map is read-only, dismisses
     * the progress indicator and hands the map to onMapLoaded. On null it only shows a toast.
     */
    public class LoadMapTask extends AsyncTask<String, Void, MindMapDocument> {
        @Override
        protected MindMapDocument doInBackground(String... params) {
            return loadMindMap();
        }

        @Override
        protected void onPostExecute(MindMapDocument mindMapDocument) {
            if (mindMapDocument != null) {
                if (mindMapDocument.isReadOnly()) {
                    Toast.makeText(getApplicationContext(), "Edit mode not supported", Toast.LENGTH_LONG)
                            .show();
                }
                dismissProgress();
                onMapLoaded(mindMapDocument);
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        "Could not open file. Make sure it is a valid FreeMind file (*.mm).",
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    protected abstract void onMapLoaded(MindMapDocument mindMapDocument);


    /**
     * idx is the target index among the current node's siblings. Nothing moves or saves when it
     * equals the present index, for example dropping a row back at index 2 while it is still at 2.
     */
    public void moveSelectedItem(int idx) {
        MindMapNode currentNode = ((FreemindViewer)getApplication()).getCurrentNode();
        int currentIdx = currentNode.getParent().getChildren().indexOf(currentNode);
        if (currentIdx != idx) {
            currentNode.moveTo(idx);
            saveMap();
        }
    }

    /**
     * Must be called from the subclass's onCreate in place of super.onCreate, because it makes
     * that call itself before setting the layout.
     */
    protected void setupLayout(Bundle savedInstanceState, int resourceId) {
        super.onCreate(savedInstanceState);

        setContentView(resourceId);

        // Billing starts before the permission check, so it runs even while loading waits for the
        // user's answer.
        adManager = new AdManager(this);
        adManager.startBilling();

        checkStoragePermission(this);
    }

    private void setShareIntent(Intent shareIntent) {
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(shareIntent);
        }
    }


    protected void editItem(MindMapNode node) {
        MindMapDocument document = ((FreemindViewer)getApplication()).getMindMap();
        // The new child is attached to the tree before editing and becomes the current node, so
        // EditActivity and onActivityResult both act on it.
        MindMapNode editNode = document.createNode(node);

        node.addChild(editNode);
        ((FreemindViewer)getApplication()).setCurrentNode(editNode);

        Intent newActivity = new Intent(getBaseContext(), EditActivity.class);
        // Request code 1 is what onActivityResult matches to save or undo this node.
        startActivityForResult(newActivity, 1);
    }

    public void checkStoragePermission(Activity activity) {
        // Loading only starts once the write permission is held; otherwise the answer to the
        // request arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, MapBaseActivity.storagePermissions, 1);
        } else {
            new LoadMapTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // On a grant the check runs again, now finds the permission and starts
                // LoadMapTask. On a denial nothing is loaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission(this);
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // OK saves and redraws the edited node.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveMap();
            refreshView();
        } else if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            // On cancel the current node, which editItem set to the newly created child, is
            // removed only if it reports folded. Otherwise it stays in the tree, and the view is
            // redrawn without saving.
            MindMapNode currentNode = ((FreemindViewer)getApplication()).getCurrentNode();
            // Remove created node if user canceled creation.
            if (currentNode.isFolded()) {
                currentNode.removeFromParent();
            }
            refreshView();
        }
    }
}
