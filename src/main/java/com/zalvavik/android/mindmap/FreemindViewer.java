/*
 * Every screen shares this in-memory state: the loaded map, the node being viewed or edited, and
 * the adsRemoved flag that AdManager sets. All three start null or false in each process until
 * something sets them.
 */
package com.zalvavik.android.mindmap;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The application. It holds the open map and its current node, which every screen shares, and
 * whether a donation has removed the ads.
 */
public class FreemindViewer extends Application {
	private MindMapDocument mindMap;
	private MindMapNode currentNode;
	private boolean adsRemoved = false;

	public MindMapDocument getMindMap() {
		return mindMap;
	}

	public void setMindMap(MindMapDocument mindMap) {
		this.mindMap = mindMap;
	}

	public MindMapNode getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(MindMapNode currentNode) {
		this.currentNode = currentNode;
	}

	public boolean isAdsRemoved() {
		return adsRemoved;
	}

	public void setAdsRemoved(boolean adsRemoved) {
		this.adsRemoved = adsRemoved;
	}

	/**
	 * Logs the failure; the caller tells the user.
	 */
	public void reportException(Context context, Exception e) {
		// The context only names the screen in the log tag text, and a null context would throw
		// here.
		Log.e("Freemind", "Error in " + context.getClass().getSimpleName(), e);
	}
}
