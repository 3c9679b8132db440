/*
 * Picks the screen to open at launch and finishes itself without showing any UI. A URI in the
 * intent opens that file. Otherwise the most recent file opens if it is still accessible, and the
 * recent list appears if it is not. With no history, the user goes to a get-started or create-new
 * screen.
 */
package com.zalvavik.android.mindmap.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.zalvavik.android.mindmap.RecentFile;
import com.zalvavik.android.mindmap.RecentFilesDatabase;

import java.util.List;

public class StartActivity extends Activity {

    private void openUri(Uri uri) {
        RecentFilesDatabase db = new RecentFilesDatabase(this);
        RecentFile recent = db.findRecent(uri.toString());
        Intent startIntent = new Intent(this, MainActivity.class);
        // A file last viewed as a graph, recorded as "MAP", reopens in GraphActivity; new or
        // list-viewed files use MainActivity.
        if ( recent != null && "MAP".equals(recent.getTitle())) {
            startIntent = new Intent(this, GraphActivity.class);
        }

        startIntent.setData(uri);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            openUri(uri);
        } else {
            RecentFilesDatabase db = new RecentFilesDatabase(this);
            List<RecentFile> fileList = db.getRecentFiles();
            // Only the first entry returned by the database is tried.
            if (fileList.size() > 0) {
                List<UriPermission> permissions = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    permissions = getContentResolver().getPersistedUriPermissions();
                }
                RecentFile recentFile = fileList.get(0);
                if (recentFile.hasAccess(permissions)) {
                    openUri(Uri.parse(recentFile.getUri()));
                } else {
                    startActivity(new Intent(this, RecentActivity.class));
                }
            } else {
                Intent intent;
                // GetStartedActivity is used from KitKat on, CreateNewActivity on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(this, GetStartedActivity.class);
                } else {
                    intent = new Intent(this, CreateNewActivity.class);
                }
                startActivity(intent);
            }
        }
        // Runs on every path, so this launcher never stays in the back stack.
        finish();
    }

}
