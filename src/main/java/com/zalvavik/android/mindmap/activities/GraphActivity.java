/*
 * Shows the loaded mind map as a graph, drawn by a bundled HTML page in a WebView, and turns taps
 * in that page into node selections with a contextual action bar. The page reads the map as JSON
 * and reports selections through a bridge object registered as "Android". The bridge holds the
 * selected nodes, which the base class reads through getSelectedItems. The inherited actionMode
 * field is set and cleared from both the bridge and the callback. The page is told to redraw or
 * unmark nodes by loading javascript: URLs.
 */
package com.zalvavik.android.mindmap.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalvavik.android.mindmap.FreemindViewer;
import com.zalvavik.android.mindmap.MindMapDocument;
import com.zalvavik.android.mindmap.MindMapNode;
import com.zalvavik.android.mindmap.R;
import com.zalvavik.android.mindmap.RecentFile;
import com.zalvavik.android.mindmap.RecentFilesDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class GraphActivity extends MapBaseActivity {

	private WebView webView;

	// Page scripts call the @JavascriptInterface methods on a WebView background thread, not the
	// UI thread, so the selection list is synchronized and every action-mode change is posted with
	// runOnUiThread.
	public class MapBridge {
		List<MindMapNode> selectedNodes = Collections.synchronizedList(new ArrayList<MindMapNode>());
		Activity activity;

		MapBridge(Activity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public String getMindmap() {
			// Builds the JSON from the application's current map on every call rather than keeping
			// a copy.
			return ((FreemindViewer) getApplication()).getMindMap().toJson();
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
        public void clearSelection() {
            // Clearing here and then finishing the mode leads to onDestroyActionMode, which clears
            // the list again and unmarks nodes in the page; the null check covers a call while no
            // mode is open.
            selectedNodes.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
            });
		}

		@JavascriptInterface
		public void selectNode(String mindmapNodeId, boolean selected) {
			// An id that matches no node is ignored, leaving the selection and the action bar
			// unchanged.
			MindMapNode node = ((FreemindViewer) getApplication()).getMindMap()
					.findNodeById(mindmapNodeId);
			if (node == null) {
				return;
			}

			if (selected) {
				selectedNodes.add(node);
			} else {
				selectedNodes.remove(node);
			}

			// With exactly one node selected it becomes the application's current node; with
			// several, the earlier current node is left as it was.
			if (selectedNodes.size() == 1) {
				((FreemindViewer) getApplication())
						.setCurrentNode(selectedNodes.get(0));
			}

			// The size is captured before posting, so the title shows the count at the time of
			// this call; two selected nodes give "2 selected".
			final int count = selectedNodes.size();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The first selection opens the action mode and later calls reuse it.
					// invalidate reruns onPrepareActionMode, which finishes the mode when a
					// deselection leaves the list empty.
					if (actionMode == null) {
						actionMode = activity
								.startActionMode(actionModeCallback);
					}

					actionMode.setTitle(count + " selected");
					actionMode.invalidate();
				}
			});
		}
	}

	// Created with the activity, so one instance backs both the JavaScript interface and
	// getSelectedItems.
	MapBridge bridge = new MapBridge(this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_view_as_list, menu);
		inflater.inflate(R.menu.menu_share, menu);
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected List<MindMapNode> getSelectedItems() {
		return bridge.selectedNodes;
	}

	@Override
	protected boolean onHomeSelected(MenuItem item) {
        finish();
		return true;
	}

	@Override
	public void onMapLoaded(MindMapDocument doc) {
		// Recording the file with "MAP" lets StartActivity reopen it in this graph view.
		new RecentFilesDatabase(this).saveRecent(new RecentFile(doc.getUri()
				.toString(), new Date(), "MAP"));
		MindMapNode mindMapNode = doc.getRootNode();
		// Falls back to the summary when the root node has no text.
		getSupportActionBar()
				.setTitle(
						mindMapNode.getText() != null ? mindMapNode.getText()
								: mindMapNode.getSummary());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.webview);

		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
			    // Disable context menu for WebView
				return true;
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setInitialScale(1);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
        // Clearing the cache, disk files included, makes the page load the asset files afresh
        // instead of an older cached copy.
        webView.clearCache(true);
		webView.loadUrl("file:///android_asset/mapview/tree.html");
		webView.addJavascriptInterface(bridge, "Android");
		// init() runs only after the page has finished loading, when its script functions exist.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.loadUrl("javascript:init()");
			}
		});

	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Add and edit end the mode after acting, delete leaves it open, and unknown items
			// return false so they are not treated as handled.
			switch (item.getItemId()) {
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
					// Uses request code 1; the edit result comes back through the activity's
					// onActivityResult.
					startActivityForResult(intent, 1);
					mode.finish();
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Assigned here because this runs inside startActionMode, before the assignment in
			// selectNode completes.
			actionMode = mode;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_context, menu);
			inflater.inflate(R.menu.menu_add, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// However the mode ends, the selection is cleared and the page unmarks its nodes.
			// Nulling actionMode makes the next selectNode open a fresh mode.
			bridge.selectedNodes.clear();
			webView.loadUrl("javascript:clearMarkedNodes()");
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// A read-only map hides every editing action while any node is selected.
			if (((FreemindViewer) getApplication()).getMindMap().isReadOnly()
					&& !bridge.selectedNodes.isEmpty()) {
				menu.findItem(R.id.menu_add).setVisible(false);
				menu.findItem(R.id.menu_edit).setVisible(false);
				menu.findItem(R.id.menu_delete).setVisible(false);
				return true;
			}
			// With several nodes, only delete stays usable. With one, add and edit are shown
			// again. With none, the mode is closed.
			if (bridge.selectedNodes.size() > 1) {
				menu.findItem(R.id.menu_add).setVisible(false);
				menu.findItem(R.id.menu_edit).setVisible(false);
				return true;
			} else if (bridge.selectedNodes.size() == 1) {
				menu.findItem(R.id.menu_add).setVisible(true);
				menu.findItem(R.id.menu_edit).setVisible(true);
				return true;
			}

            mode.finish();
			return true;
		}
	};

    @Override
    protected void refreshView() {
        // Asks the page script to redraw; nothing is drawn on the Java side.
        webView.loadUrl("javascript:redraw()");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupLayout(savedInstanceState, R.layout.map);
	}

    @Override
    protected void showCurrentNode() {
    }

    @Override
    protected void addItem() {
        addNode();
    }
}
