/*
 * These tests check the new-map screen. Its create button waits for write permission. A typed name
 * becomes mindmaps/<name>.mm on external storage, with the name as root text, and opens in
 * MainActivity.
 */
package com.zalvavik.android.mindmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.zalvavik.android.mindmap.AppTest;
import com.zalvavik.android.mindmap.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreateNewActivityTest extends AppTest {

    @Test
    public void theButtonWaitsForTheStoragePermission() {
        // setUpApp granted write access, so it is denied again here to reach the waiting state.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateNewActivity create = Robolectric.buildActivity(CreateNewActivity.class).setup().get();
        assertFalse(create.findViewById(R.id.create_new_file).isEnabled());
        // Request code 1 is the permission request the screen makes as it starts.
        assertEquals(1, shadowOf(create).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result passed lists only the read permission, yet the button is enabled after it,
        // with write granted on the app just before.
        create.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(create.findViewById(R.id.create_new_file).isEnabled());
    }

    @Test
    public void aNameBecomesAMapThatOpensInTheList() throws Exception {
        CreateNewActivity create = Robolectric.buildActivity(CreateNewActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.new_file_name)).setText("ideas");
        create.findViewById(R.id.create_new_file).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "mindmaps/ideas.mm");
        Intent open = shadowOf(create).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), open.getData());
        // Loading the file back and reading the name as root text shows a valid map was written.
        assertEquals("ideas", load(open.getData()).getRootNode().getText());

        // The second click with the same name finds the file from the first click and shows a
        // toast instead of opening anything.
        create.findViewById(R.id.create_new_file).performClick();
        assertEquals("File already exists", ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.new_file_name)).setText("R&D <1>");
        create.findViewById(R.id.create_new_file).performClick();
        // A name holding & and < loads back unchanged, so the written XML escapes them.
        assertEquals("R&D <1>", load(shadowOf(create).getNextStartedActivity().getData()).getRootNode().getText());
    }
}
