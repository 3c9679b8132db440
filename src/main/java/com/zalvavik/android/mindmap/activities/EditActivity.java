/*
 * Edits the application's current node through a scratch MindMapNode copy. onCreate copies the
 * text, colors, link and position, and populateViews fills the form from the copy. The color
 * dialogs, which combine a picker with a grid of keyword colors, write only into that copy. Only
 * the save menu item writes the form and the copy back to the current node with the update methods
 * and returns RESULT_OK. Back and Up return RESULT_CANCELED and leave the node as it was.
 */
package com.zalvavik.android.mindmap.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.zalvavik.android.mindmap.FreemindViewer;
import com.zalvavik.android.mindmap.MindMapDocument;
import com.zalvavik.android.mindmap.MindMapNode;
import com.zalvavik.android.mindmap.R;

public class EditActivity extends BaseActivity {

	/**
	 * Always reports 14 cells, filled from the document's keywords in reverse order and padded
	 * with white.
	 */
	public class ColorAdapter extends BaseAdapter {
	    private Context mContext;

	    public ColorAdapter(Context c) {
	        mContext = c;
	    }

	    @Override
		public int getCount() {
			// Fixed at 14 cells, so with more than 14 keywords only the last 14 in iteration order
			// are shown.
			return 14;
		}

		@Override
		public Object getItem(int position) {
			// No item objects exist; the grid click listener reads the color from the cell's
			// background instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        if (convertView == null) {
	            // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	        	
	            int image_width = EditActivity.this.getResources().getDimensionPixelSize(
	            		R.dimen.image_width);
	        	
	            int image_height = EditActivity.this.getResources().getDimensionPixelSize(
	            		R.dimen.image_height);	            
	        	
	            // Size comes from the same dimension resources as the swatches in createSwatch.
	            imageView.setLayoutParams(new AbsListView.LayoutParams(image_width, image_height));
	        } else {
	            imageView = (ImageView) convertView;
	        }

            MindMapDocument doc = ((FreemindViewer)EditActivity.this.getApplication()).getMindMap();

			// Maps positions backwards: with keywords [a, b, c], position 0 gives j=2 (c), 1 gives
			// b, 2 gives a, and positions 3 to 13 are white. Each keyword must be a string
			// Color.parseColor accepts, or it throws IllegalArgumentException.
			if(position < doc.getKeywords().size()) {
				int j = doc.getKeywords().size() - position - 1;
				String color = (String)doc.getKeywords().toArray()[j];
				imageView.setBackgroundColor(Color.parseColor(color));
			} else {
				imageView.setBackgroundColor(Color.WHITE);
			}
	        return imageView;
	    }

	}

	/**
	 * Scratch copy built in onCreate; dialogs change it freely, and the current node sees the
	 * values only on save.
	 */
	private MindMapNode node;

	private String getBaseUri() {
		try {
			String url = getIntent().getData().getPath().replace(getIntent().getData().getLastPathSegment(), "");
			StringBuilder builder = new StringBuilder();
			builder.append(getIntent().getData().getScheme()).append("://").append(url);
			return builder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private GradientDrawable createSwatch(int color) {
		int image_width = getResources().getDimensionPixelSize(
        		R.dimen.image_width);
    	
        int image_height = getResources().getDimensionPixelSize(
        		R.dimen.image_height);	            		
		
		// mutate() gives this drawable its own state, so setting the color does not recolor other
		// users of the box resource.
		GradientDrawable sd = (GradientDrawable)EditActivity.this.getResources().getDrawable(R.drawable.box).mutate();
		sd.setColor(color);		
		// Bounds are required because setCompoundDrawables, unlike the intrinsic-bounds variant,
		// draws with the drawable's current bounds.
		sd.setBounds(0, 0, image_width, image_height);
		return sd;
	}

	private void updateColorPreviews() {

	    // Reads the scratch node, so the previews show unsaved choices; both colors must parse, or
	    // parseColor throws.
	    int color = Color.parseColor(node.getBackgroundColor());
	    TextView backgroundColor = (TextView) findViewById(R.id.head_background_color);
	    backgroundColor.setCompoundDrawables(null,
	    		null, createSwatch(color), null);

	    int text_color = Color.parseColor(node.getColor());
	    TextView colorView = (TextView) findViewById(R.id.head_color);
	    colorView.setCompoundDrawables(null,
	    		null, createSwatch(text_color), null);


	}

	private void populateViews() {

		// The text-or-rich-text branch is chosen from the real node, while the shown values come
		// from the copy.
		MindMapNode cn = ((FreemindViewer)getApplication()).getCurrentNode();

	    if(cn.hasText()) {
		    EditText t = (EditText) findViewById(R.id.edit_text);
	    	t.setText(node.getText());
	    	findViewById(R.id.edit_html).setVisibility(View.GONE);
	    } else {
		    TextView t = (TextView) findViewById(R.id.head_edit_text);
	    	t.setText("Rich Text (edit not supported)");
	    	// The hidden field still gets the display text, but save writes text back only when
	    	// the node has plain text, so this value is never saved.
	    	findViewById(R.id.edit_text).setVisibility(View.GONE);
	    	((EditText)findViewById(R.id.edit_text)).setText(cn.getDisplayText());
		   WebView v = ((WebView) findViewById(R.id.edit_html));
		    // The base URL from getBaseUri lets relative references in the rich text resolve
		    // against the map's folder.
		    v.loadDataWithBaseURL(getBaseUri(), cn.getRichText(), "text/html", "utf-8", null);
		   // Keeps the soft keyboard from opening when there is no editable text field.
		   this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    }

	    EditText l = (EditText) findViewById(R.id.edit_link);
	    l.setText(node.getLink());

	    // The left/right switch applies only to direct children of the root; save uses the same
	    // test. Any position other than "left", in any case, including null, shows as checked
	    // (right).
	    if(cn.getParent() != null && cn.getParent().isRoot()) {
	    	if ("left".equalsIgnoreCase(node.getPosition())) {
	    		((SwitchCompat)findViewById(R.id.edit_position)).setChecked(false);
	    	} else {
	    		((SwitchCompat)findViewById(R.id.edit_position)).setChecked(true);
	    	}

	    } else {
		    findViewById(R.id.edit_position).setVisibility(View.GONE);
		    findViewById(R.id.edit_position_divider).setVisibility(View.GONE);
	    }

	    updateColorPreviews();
	}

	/**
	 * Reassigned on each dialog and shared with the grid listener and the OK button, which read
	 * whichever picker was created last.
	 */
	private ColorPicker colorPicker;

	private void showColorDialog(final boolean isBackground) {
		  AlertDialog.Builder alert = new AlertDialog.Builder(this);
		  
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.color_dialog_layout, null);

			GridView gridView = (GridView) view.findViewById(R.id.gridView1);
			ColorAdapter colorAdapter = new ColorAdapter(this);

			gridView.setAdapter(colorAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int color = Color.BLACK;
					// Cells colored with setBackgroundColor hold a ColorDrawable; any other
					// background falls back to white.
					if (view.getBackground() instanceof ColorDrawable) {
						ColorDrawable cd = (ColorDrawable)view.getBackground();
						color = cd.getColor();
					} else {
						color = Color.WHITE;
					}

					colorPicker.setColor(color);

				}

			});

		  colorPicker = (ColorPicker) view.findViewById(R.id.picker);
		  SVBar svBar = (SVBar) view.findViewById(R.id.svbar);

		  colorPicker.addSVBar(svBar);		  
		  
		  if (isBackground) {
			  // The old center color shows the copy's current color for comparison with the new
			  // choice.
			  colorPicker.setOldCenterColor(Color.parseColor(node.getBackgroundColor()));			  
			  alert.setTitle("Choose Background Color");
		  } else {
			  colorPicker.setOldCenterColor(Color.parseColor(node.getColor()));
			  alert.setTitle("Choose Text Color");
		  }

		colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				
			}
		});		    
		  alert.setView(view);
		  alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			  
		    public void onClick(DialogInterface dialog, int whichButton) {

		    	colorPicker.setOldCenterColor(colorPicker.getColor());
		    	
		    	// Masking drops the alpha channel: 0xFF3366CC becomes "#3366CC", the form stored
		    	// in the node.
		    	String hexColor = String.format("#%06X", (0xFFFFFF & colorPicker.getColor()));
		    	
		    	// Writes only to the scratch copy; the real node changes only when save is chosen.
		    	if (isBackground) {
		    		node.setBackgroundColor(hexColor);
		    	} else {
		    		node.setColor(hexColor);
		    	}
		    	
		    	updateColorPreviews();
		    }
		  }); 
		  alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  
		    public void onClick(DialogInterface dialog, int whichButton) {
		      dialog.cancel();
		    }
		  });
		    
		  alert.create().show();

	}

	public void changeBackgroundColor(View v) {
		showColorDialog(true);
	}

	public void changeColor(View v) {
		showColorDialog(false);
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result",true);
		// The "result" extra is true for both cancel and save, so callers must tell them apart by
		// the result code.
		setResult(android.app.Activity.RESULT_CANCELED,    returnIntent);
		finish();
	}

	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit);
				
		MindMapNode cn = ((FreemindViewer)getApplication()).getCurrentNode();

		// Edits go to this copy, so cancelling leaves the current node unchanged.
		node = new MindMapNode();
        node.setText(cn.getText());
        node.setBackgroundColor(cn.getBackgroundColor());
        node.setColor(cn.getColor());
        node.setLink(cn.getLink());
        node.setPosition(cn.getPosition());

		populateViews();
 	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes without calling setResult, so the caller receives the default
			// RESULT_CANCELED.
			finish();
			return true;
		case R.id.menu_save:

			MindMapNode cn = ((FreemindViewer)getApplication()).getCurrentNode();
			EditText t = (EditText) findViewById(R.id.edit_text);
			// Text is written back only for plain-text nodes, which matches the field that
			// populateViews makes editable.
			if(cn.hasText()) {
				cn.updateText(t.getText().toString());

			}
			cn.updateBackgroundColor(node.getBackgroundColor());
			cn.updateColor(node.getColor());
			EditText l = (EditText) findViewById(R.id.edit_link);
			cn.updateLink(l.getText().toString());

			// Checked means "right" and unchecked means "left", mirroring populateViews, and the
			// position is written only under the same parent-is-root test.
			if(cn.getParent() != null && cn.getParent().isRoot()) {
				if (((SwitchCompat)findViewById(R.id.edit_position)).isChecked()) {
					cn.updatePosition("right");
				} else {
					cn.updatePosition("left");
				}
			}

			Intent returnIntent = new Intent();
			returnIntent.putExtra("result",true);
			setResult(android.app.Activity.RESULT_OK, returnIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	// Up navigation: leave without saving the changes
	@Override
	public boolean onSupportNavigateUp() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result",true);
		setResult(android.app.Activity.RESULT_CANCELED,    returnIntent);
		finish();
		return true;    	
	}
}
