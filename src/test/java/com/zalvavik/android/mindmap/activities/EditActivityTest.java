/*
 * These tests check the node editor on a fresh MAP. edit installs that map and the chosen node in
 * the app before the screen is built. They cover the colour swatches, picking from the palette
 * dialog, and saving text, link, side and colour. They also cover leaving with Up without saving,
 * and a rich-text node that is shown but not edited.
 */
package com.zalvavik.android.mindmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalvavik.android.mindmap.AppTest;
import com.zalvavik.android.mindmap.MindMapDocument;
import com.zalvavik.android.mindmap.MindMapNode;
import com.zalvavik.android.mindmap.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditActivityTest extends AppTest {

    /**
     * EditActivity reads the map and the node from FreemindViewer, so both must be set before the
     * activity is built.
     */
    private EditActivity edit(String id) throws Exception {
        MindMapDocument map = load(writeMap(MAP));
        app.setMindMap(map);
        app.setCurrentNode(map.findNodeById(id));
        return Robolectric.buildActivity(EditActivity.class).setup().get();
    }

    private static int swatch(EditActivity editor, int id) {
        TextView head = editor.findViewById(id);
        // The swatch is the right-hand compound drawable (index 2 of left, top, right, bottom), a
        // GradientDrawable whose fill colour is read back.
        return ((GradientDrawable) head.getCompoundDrawables()[2]).getColor().getDefaultColor();
    }

    @Test
    public void saveSetsTextLinkSideAndColours() throws Exception {
        EditActivity editor = edit("ID_a");
        SwitchCompat side = editor.findViewById(R.id.edit_position);
        // Alpha has POSITION left, and the switch is off for left.
        assertFalse(side.isChecked());
        // MAP's #ffff00 and #ff0000 read back as Color.YELLOW and Color.RED.
        assertEquals(Color.YELLOW, swatch(editor, R.id.head_background_color));
        assertEquals(Color.RED, swatch(editor, R.id.head_color));

        editor.findViewById(R.id.head_color).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        GridView palette = dialog.findViewById(R.id.gridView1);
        // The palette shows the map's colours newest first: yellow, then red.
        View yellow = palette.getAdapter().getView(0, null, palette);
        // Clicking position 0 picks yellow, and the positive button confirms it.
        palette.performItemClick(yellow, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's choice reach the heading before it is checked.
        idle();
        assertEquals(Color.YELLOW, swatch(editor, R.id.head_color));

        ((EditText) editor.findViewById(R.id.edit_text)).setText("Alpha two");
        ((EditText) editor.findViewById(R.id.edit_link)).setText("");
        // Checking the switch moves Alpha to the right side.
        side.setChecked(true);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_save));
        MindMapNode node = app.getCurrentNode();
        assertEquals("Alpha two", node.getText());
        // An emptied link field removes the link, so getLink gives null rather than an empty
        // string.
        assertEquals(null, node.getLink());
        assertEquals("right", node.getPosition());
        // The saved colour is upper-case hex, unlike the lower-case #ffff00 in MAP.
        assertEquals("#FFFF00", node.getColor());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void upLeavesWithoutSaving() throws Exception {
        EditActivity editor = edit("ID_a1");
        // The side switch is hidden for Alpha one, a node two levels below the root.
        assertEquals(View.GONE, editor.findViewById(R.id.edit_position).getVisibility());
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Changed");
        assertTrue(editor.onSupportNavigateUp());
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // The node keeps its old text, so typed text reaches the node only on save.
        assertEquals("Alpha one", app.getCurrentNode().getText());
    }

    @Test
    public void richTextIsShownNotEdited() throws Exception {
        EditActivity editor = edit("ID_c");
        assertEquals("Rich Text (edit not supported)",
                ((TextView) editor.findViewById(R.id.head_edit_text)).getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.edit_text).getVisibility());
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving leaves the rich-text node's display text as its first paragraph followed by an
        // ellipsis.
        assertEquals("Gamma...", app.getCurrentNode().getDisplayText());
    }
}
