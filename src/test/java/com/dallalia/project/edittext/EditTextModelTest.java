/*
 * Tests the text-input overlay that EditTextModel opens: a JSON string sets the hint, text,
 * colours, font size, boldness, length limit and screen rect of an EditText in a floating window.
 * Typing, submitting, tapping outside, back and home each send a _UIInputExManager message, and
 * the window moves up by the amount the keyboard covers of the rect.
 */
package com.dallalia.project.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.WindowManager;
import android.widget.EditText;

import com.dallalia.project.AppTestBase;

import org.junit.Test;

public class EditTextModelTest extends AppTestBase {
    /**
     * The rect spans x 10 to 110 and y 50 to 90, so the field is 100 wide; limit 5 caps the text
     * at five characters.
     */
    private static final String OPEN = "com.dallalia.project.edittext.EditTextModel openInput [\"{\\\"hint\\\":\\\"name\\\","
            + "\\\"text\\\":\\\"ab\\\",\\\"textColor\\\":\\\"#ff0000\\\",\\\"hintColor\\\":\\\"#00ff00\\\",\\\"fontSize\\\":20,"
            + "\\\"textBold\\\":false,\\\"limit\\\":5,\\\"rectMinX\\\":10,\\\"rectMaxX\\\":110,\\\"rectMinY\\\":50,\\\"rectMaxY\\\":90}\"]";

    private InputView input() {
        return EditTextModel.instance()._inputView;
    }

    @Test
    public void inputWindowShowsTheJsonAndReportsTypingAndClosing() throws Exception {
        run(OPEN);
        assertSent("_UIInputExManager UpdateUIOffset 0");
        EditText edit = input()._editText;
        assertTrue(input().isShowing());
        assertEquals("name", edit.getHint().toString());
        assertEquals("ab", edit.getText().toString());
        assertEquals(Color.RED, edit.getCurrentTextColor());
        assertEquals(Color.GREEN, edit.getCurrentHintTextColor());
        assertEquals(20f, edit.getTextSize(), 0.01);
        assertFalse(edit.getTypeface() != null && edit.getTypeface().isBold());
        assertEquals(100, edit.getLayoutParams().width);

        // Typing cdefg after ab gives abcdefg, which the limit of five cuts to abcde before it is
        // reported.
        run("type cdefg");
        assertSent("_UIInputExManager TextChangedCallback abcde");
        run("done");
        assertSent("_UIInputExManager CloseKeyboardCallback submit");
        assertFalse(input().isShowing());

        run(OPEN);
        // Text set from the game side must not be reported back as a TextChangedCallback.
        run("com.dallalia.project.edittext.EditTextModel refreshText [\"xyz\"]");
        assertEquals("xyz", edit.getText().toString());
        assertFalse(output().contains("TextChangedCallback"));
        run("tap layout_root");
        assertSent("_UIInputExManager CloseKeyboardCallback finish");
        assertFalse(input().isShowing());

        run(OPEN);
        run("back");
        assertSent("_UIInputExManager CloseKeyboardCallback finish");
        run(OPEN);
        // Takes the output so far, so the next check covers only the message caused by going home.
        output();
        host.home();
        assertSent("_UIInputExManager CloseKeyboardCallback finish");
        assertFalse(input().isShowing());
    }

    @Test
    public void unreadableJsonShowsNothing() throws Exception {
        run("com.dallalia.project.edittext.EditTextModel openInput [\"{not json\"]");
        // A parse failure leaves no input view and sends no offset.
        assertNull(input());
        assertFalse(output().contains("UpdateUIOffset"));
    }

    @Test
    public void keyboardCoveringTheRectMovesTheWindowUp() throws Exception {
        run(OPEN);
        InputView view = input();
        int height = view._windowHeight;
        // Rect y values count up from the bottom, so the field's lower edge is at height-50; the
        // visible area ends at height-200, so the keyboard covers 150 pixels, which becomes the
        // offset and is subtracted from the window's y of height-90.
        view._visibleRect = new Rect(0, 0, 320, height - 200);
        output();
        view.adjustViewOffset();
        assertSent("_UIInputExManager UpdateUIOffset 150");
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view._rootView.getLayoutParams();
        assertEquals(10, lp.x);
        assertEquals(height - 90 - 150, lp.y);

        // The visible area now ends at height-40, below the field's edge at height-50, so the
        // offset is 0 and y goes back to height-90.
        view._visibleRect = new Rect(0, 0, 320, height - 40);
        view.adjustViewOffset();
        assertSent("_UIInputExManager UpdateUIOffset 0");
        assertEquals(height - 90, lp.y);
    }
}
