/*
 * Screens extend this for the shared options menu, the document-picker flow and the progress view.
 * openFile starts the picker with OPEN_FILE, and onActivityResult keeps a lasting grant on the
 * chosen URI before passing it to StartActivity. A subclass that calls dismissProgress needs a
 * view with id progress.
 */
package com.zalvavik.android.mindmap.activities;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvavik.android.mindmap.AdManager;
import com.zalvavik.android.mindmap.R;

/**
 * Base of the app's screens: the entries of R.menu.menu, opening a map through the system's
 * document picker, and the loading indicator of the map screens.
 */
public class BaseActivity extends AppCompatActivity {
    // Request code 1 is taken by the edit screen and the permission request.
    private static final int OPEN_FILE = 2;

    /**
     * This class never assigns it, so it stays null unless a subclass sets it.
     */
    protected AdManager adManager;

    public void openFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type can be picked, so a file that is not a map is only rejected later, when it
        // is loaded.
        intent.setType("*/*");
        startActivityForResult(intent, OPEN_FILE);
    }

    /**
     * The grant on the chosen map is kept, so it can be reopened from the recent files. StartActivity
     * opens it in the view it was last shown in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code falls through and does nothing.
        if (requestCode == OPEN_FILE && resultCode == RESULT_OK) {
            // Only the read and write grant bits of the returned flags are kept, since a
            // persistable permission takes just those, and the grant survives a restart.
            getContentResolver().takePersistableUriPermission(data.getData(), data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            Intent startIntent = new Intent(this, StartActivity.class);
            startIntent.setData(data.getData());
            startActivity(startIntent);
        }
    }

    public void dismissProgress() {
        // A layout without a progress view makes findViewById return null, and this line throws.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new:
                startActivity(new Intent(this, CreateNewActivity.class));
                return true;
            case R.id.menu_open:
                openFile();
                return true;
            case R.id.menu_recent:
                startActivity(new Intent(this, RecentActivity.class));
                return true;
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.menu_donate:
                startActivity(new Intent(this, DonateActivity.class));
                return true;
        }
        // Items not listed here fall through to AppCompatActivity's handling.
        return super.onOptionsItemSelected(item);
    }
}
