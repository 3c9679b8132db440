/*
 * A list adapter that shows one level of a mind map. showChildrenOf replaces the rows with a
 * node's children and records each child's index, which getItemId returns. getView fills recycled
 * rows through a ViewHolder. It draws rich text and notes in web views loaded relative to the
 * opened map's folder, shows the plain label in the node's colour, adds a forward button for
 * outward links and shows an icon for nodes that have children.
 */
package com.zalvavik.android.mindmap;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavik.android.mindmap.views.NonClickableWebview;

import java.util.HashMap;
import java.util.List;

public class NodeAdapter extends ArrayAdapter<MindMapNode> {
	private final Activity activity;
	public List<MindMapNode> nodes;

	static class ViewHolder {
		public NonClickableWebview note;
		public LinearLayout htmlContainer;
		public ImageView icon;
		public TextView label;
		public ImageButton sendButton;
	}

	/**
	 * Maps each shown node to its index in the current list. It is rebuilt on every showChildrenOf
	 * and looked up by getItemId, and keys match through the nodes' ID-based equals.
	 */
	HashMap<MindMapNode, Integer> positions = new HashMap<MindMapNode, Integer>();

	public NodeAdapter(Activity context, int resource, int textViewResourceId, List<MindMapNode> objects) {
		super(context, resource, textViewResourceId, objects);
		this.activity = context;
		this.nodes = objects;
	}

	private String getBaseUrl() {
	  try {
		  String uri = this.activity.getIntent().getData().toString();
		  return uri.substring(0, uri.lastIndexOf('/') + 1);
	  } catch (Exception ex) {
	  	return null;
	  }
	}


	/**
	 * Both branches clear the rows, so a node without children leaves the list empty.
	 */
	public void showChildrenOf(MindMapNode node) {
		List<MindMapNode> nodes = node.getChildren();
		if (!nodes.isEmpty()) {
			this.clear();
			this.positions.clear();

			int index = 0;
			for (MindMapNode n : nodes) {
				this.add(n);
				this.positions.put(n, index);
				index++;
			}
		} else {
			this.clear();
		}
	}
	/**
	 * Reads the list given at construction rather than going through ArrayAdapter's own accessors.
	 */
	@Override
	public MindMapNode getItem(int index) {
		return nodes.get(index);
	}

	@Override
	public int getCount() {
		return nodes.size();
	}

	/**
	 * Returns the index recorded by showChildrenOf, or -1 for a position outside the recorded
	 * range.
	 */
	@Override
	public long getItemId(int position) {
		if ((position >= 0 && position < this.positions.size())) {
			MindMapNode n = this.getItem(position);
			return positions.get(n);
		} else {
			return -1l;
		}
	}

	/**
	 * Reports stable IDs only below API level 20 (KITKAT_WATCH).
	 */
	@Override
	public boolean hasStableIds() {
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	  	return false;
	  } else {
	  	return true;
	  }
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.rowlayout, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.label = (TextView) rowView.findViewById(R.id.label);
			viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
			viewHolder.htmlContainer = (LinearLayout) rowView.findViewById(R.id.html);
			viewHolder.note = (NonClickableWebview) rowView.findViewById(R.id.note);
			viewHolder.sendButton = (ImageButton) rowView.findViewById(R.id.button_send);



			rowView.setTag(viewHolder);
		}

		// A recycled row may carry a minimum height from earlier content, so it is reset here and
		// raised again to the row's current height only when a web view is filled.
		rowView.setMinimumHeight(0);
		// fill data
		MindMapNode node = getItem(position);
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// A recycled row may still hold its earlier node's rich-text view, which is removed before
		// a new one is added.
		if (holder.htmlContainer.getChildCount() > 0) {
			holder.htmlContainer.removeViewAt(0);
		}

		if (node.getRichText() != null) {
			NonClickableWebview view = (NonClickableWebview) activity.getLayoutInflater().inflate(R.layout.richtext, holder.htmlContainer, false);
			view.loadDataWithBaseURL(this.getBaseUrl(), node.getRichText(), "text/html", "utf-8", null);
			holder.htmlContainer.addView(view);
			view.setBackgroundColor(Color.parseColor(node.getBackgroundColor()));
			rowView.setMinimumHeight(rowView.getHeight());
		}


		if (node.getText() != null) {
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(node.getText());
			holder.label.setTextColor(Color.parseColor(node.getColor()));
		} else {
			holder.label.setVisibility(View.GONE);
		}

		// Links that begin with # don't show the button. The button carries the link as its tag
		// for whatever handles the click.
		if (node.getLink() != null && !node.getLink().startsWith("#")) {
			holder.sendButton.setVisibility( View.VISIBLE);
			holder.sendButton.setTag(node.getLink());
			holder.sendButton.setImageResource(R.drawable.navigation_forward);
		} else {
			holder.sendButton.setVisibility(View.GONE);
		}

		if (node.getNote() != null) {
			holder.note.setVisibility(View.VISIBLE);
			// Loading about:blank first clears the earlier note of a recycled row.
			holder.note.loadUrl("about:blank");
			holder.note.loadDataWithBaseURL(this.getBaseUrl(), node.getNote(),  "text/html", "utf-8", null);
			holder.note.setClickable(false);
			holder.note.setLongClickable(false);
			holder.note.setFocusable(false);
			holder.note.setFocusableInTouchMode(false);
			rowView.setMinimumHeight(rowView.getHeight());
		} else {
			holder.note.setVisibility(View.GONE);
		}

		if (node.hasChildren()) {
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same
			// with or without children.
			holder.icon.setVisibility(View.INVISIBLE);
		}
		rowView.setBackgroundColor(Color.parseColor(node.getBackgroundColor()));

		return rowView;
	}

}
