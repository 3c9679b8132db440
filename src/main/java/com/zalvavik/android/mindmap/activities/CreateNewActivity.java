/*
 * Lets the user create a new mind map file from a name typed on the create screen. onCreate runs
 * checkStoragePermission, which enables the create button at once if write storage permission is
 * held, or else requests both storage permissions and, when the first is granted, runs the check
 * again to enable it. On click, createButtonClicked builds "<name>.mm" in a "mindmaps" folder on
 * external storage and refuses to overwrite. It then fills the file from the bundled template
 * through writeTemplateFile and opens it in MainActivity, and each failure path shows a toast at
 * the top of the screen.
 */
package com.zalvavik.android.mindmap.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvavik.android.mindmap.AdManager;
import com.zalvavik.android.mindmap.FreemindViewer;
import com.zalvavik.android.mindmap.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class CreateNewActivity extends BaseActivity {

	/**
	 * Passed as the request list to requestPermissions, although only the write permission is
	 * checked before asking.
	 */
	private static String [] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE };
	
	/**
	 * Copies the bundled "empty.mm" asset into file line by line, replacing $name, escaped for XML,
	 * and $timestamp in each line. Both streams are closed in finally, whether or not writing throws.
	 */
	public void writeTemplateFile(File file, String name) throws IOException {
		OutputStream output = null;
		BufferedReader reader = null;
		// Strips one trailing ".mm" so the template gets the bare title: "ideas.mm" becomes
		// "ideas", while "ideas" is left unchanged.
		name = name.endsWith(".mm")?name.substring(0, name.lastIndexOf(".mm")):name;
		try {
		    output = new FileOutputStream(file);
			
			final Context viewContext = this.getBaseContext();
			AssetManager assets = viewContext.getAssets();

			InputStream is = assets.open("empty.mm");
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// Each line is rewritten on its own, so a placeholder split across two template lines
			// would not be replaced.
			while((line = reader.readLine()) != null) {
				output.write(line.replace("$name", TextUtils.htmlEncode(name)).
						replace("$timestamp", String.valueOf(System.currentTimeMillis())).getBytes());
			}
		} finally {
		    if (output != null) {
	            output.close();
		    }
			if (reader != null) {
				reader.close();
			}
		}
	}

	public boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		// Only the fully mounted state counts, so read-only media also gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	public void checkStoragePermission(Activity context) {
		// Request code 1 must match the case in onRequestPermissionsResult, or the grant would
		// never re-enable the button.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(context,
					  permissions,
				      1);

		} else {
			// The create button is enabled only on this branch, that is, once write permission is
			// already held.
			Button create = (Button) findViewById(R.id.create_new_file);
			create.setEnabled(true);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Only the first entry of grantResults is checked, which is READ_EXTERNAL_STORAGE in
			// the order of the permissions array; on denial nothing happens.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			      // Runs the check again, which should now take the granted branch and enable the
			      // button.
			      checkStoragePermission(this);
			}
			return;
		}
	}


	public void createButtonClicked(View v) {
		EditText name = (EditText) findViewById(R.id.new_file_name);
		String fileName = name.getText().toString();
		// Appends the extension only when it is missing: "notes" becomes "notes.mm", and an empty
		// field gives ".mm".
		fileName = fileName.endsWith(".mm") ? fileName : fileName + ".mm";
		File externalStorage = Environment.getExternalStorageDirectory();
		File mindMapsDirectory = new File(externalStorage, "mindmaps");
		// The result of mkdirs is ignored; the isDirectory test below decides whether the folder
		// is usable, whether it was just created or already existed.
		mindMapsDirectory.mkdirs();
		if (mindMapsDirectory.isDirectory() && isExternalStorageMounted()) {
		    File targetFile = new File(mindMapsDirectory, fileName);
		    // An existing file is never overwritten; the user gets the "File already exists" toast
		    // instead.
		    if (!targetFile.exists()) {
		    	try {
					// The full file name is passed, and writeTemplateFile strips ".mm" again for
					// the title.
					writeTemplateFile(targetFile, fileName);

					Intent intent = new Intent(this, MainActivity.class);
					intent.setData(Uri.fromFile(targetFile));
					// If MainActivity is already in the task, the activities above it are cleared,
					// so this screen does not remain on the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (IOException e) {
					Toast t = Toast.makeText(getApplicationContext(), "Error creating file", Toast.LENGTH_LONG);
					t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					t.show();
					((FreemindViewer)getApplication()).reportException(this, e);
				}
		    } else {
				Toast t = Toast.makeText(getApplicationContext(), "File already exists", Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
				t.show();
		    }
		} else {
			Toast t = Toast.makeText(getApplicationContext(), "Could not create file", Toast.LENGTH_LONG);
			t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
			t.show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before checkStoragePermission, which looks up the create button
		// with findViewById.
		setContentView(R.layout.create);


		checkStoragePermission(this);

	    adManager = new AdManager(this);
	    adManager.startBilling();

 	}


}
