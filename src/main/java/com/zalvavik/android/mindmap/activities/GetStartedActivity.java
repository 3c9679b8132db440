/*
 * Start screen that opens CreateNewActivity or calls the inherited openFile, and shows help text
 * rendered from an HTML string resource.
 */
package com.zalvavik.android.mindmap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zalvavik.android.mindmap.R;

public class GetStartedActivity extends BaseActivity {
	public void createButtonClicked(View v) {
		startActivity(new Intent(this, CreateNewActivity.class));
	}

	public void openButtonClicked(View v) {
		openFile();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.get_started);
        
		((TextView)findViewById(R.id.get_started)).setText(Html.fromHtml(
				this.getResources().getString(R.string.get_started)));    		
	}
}
