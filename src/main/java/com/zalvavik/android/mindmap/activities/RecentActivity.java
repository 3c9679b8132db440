/*
 * Lists recently opened maps and reopens one through StartActivity when tapped. Each time the
 * activity resumes it rereads the recent-file database and drops entries the app can no longer
 * access, deleting them from the database too. It then builds an in-memory cursor of display name
 * and formatted date for a two-line list. Row positions match the filtered list, which the click
 * listener uses to find the chosen file.
 */
package com.zalvavik.android.mindmap.activities;

import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zalvavik.android.mindmap.R;
import com.zalvavik.android.mindmap.RecentFile;
import com.zalvavik.android.mindmap.RecentFilesDatabase;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

public class RecentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recent);
    }

    /**
     * Asks the content provider for the document's display name from the first result row. Returns
     * null below KitKat, or when the query gives no cursor or no rows.
     */
    public String getDisplayName(Uri fileUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Cursor cursor = getContentResolver().query(
                    fileUri,
                    null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        final ListView listView = (ListView) findViewById(R.id.listViewRecent);

        // Persisted URI permissions exist only from KitKat on; on older versions null is passed to
        // hasAccess.
        List<UriPermission> persistedUriPermissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
        }
        RecentFilesDatabase recentDb = new RecentFilesDatabase(this);
        final List<RecentFile> recentFiles = recentDb.getRecentFiles();

        // Iterator.remove keeps the loop valid while entries are dropped, and each inaccessible
        // file is also removed from the database, so it is not listed again.
        for (Iterator<RecentFile> iterator = recentFiles.iterator(); iterator.hasNext(); ) {
            RecentFile recent = iterator.next();
            if (!recent.hasAccess(persistedUriPermissions)) {
                iterator.remove();
                recentDb.removeRecent(recent);
            }
        }
        int id = 1;
        String[] from = {"name", "date"};
        // The cursor adapter needs an _id column; the ids count up from 1 in list order.
        String[] columnNames = {"_id", "name", "date"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        final MatrixCursor cursor = new MatrixCursor(columnNames);
        // Lets the activity manage the cursor's lifecycle along with its own.
        startManagingCursor(cursor);
        for (Iterator<RecentFile> iterator = recentFiles.iterator(); iterator.hasNext(); ) {
            RecentFile recent = iterator.next();
            Uri fileUri = Uri.parse(recent.getUri());
            String name = getDisplayName(fileUri);
            // When the provider gives no name, the entry's toString text is shown instead.
            if (name == null) {
                name = recent.toString();
            }
            // Short date and time in the device's locale.
            String date = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT).format(recent.getDate());
            cursor.addRow(new Object[]{id++, name, date});
        }

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor, from, to);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position indexes recentFiles directly because the cursor rows were added in
                // the same order.
                RecentFile file = recentFiles.get(position);
                Intent startIntent = new Intent(getBaseContext(), StartActivity.class);
                startIntent.setData(Uri.parse(file.getUri()));
                // CLEAR_TOP removes activities above an existing StartActivity in the task before
                // that activity takes the new file.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startIntent);
            }
        });
    }
}
