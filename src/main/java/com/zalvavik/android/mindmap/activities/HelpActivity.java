/*
 * Shows help text from an HTML string resource. Its format placeholder is filled with the absolute
 * path of a "mindmaps" folder on external storage, and the markup is rendered into a TextView with
 * Html.fromHtml.
 */
package com.zalvavik.android.mindmap.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.widget.TextView;

import com.zalvavik.android.mindmap.R;

import java.io.File;

public class HelpActivity extends BaseActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        File path = new File(Environment.getExternalStorageDirectory(), "mindmaps");

        String helpText = String.format(getResources().getString(R.string.help_html),
                path.getAbsolutePath());
        TextView helpTextView = (TextView) findViewById(R.id.help_text);
        helpTextView.setText(Html.fromHtml(helpText));
    }

}
