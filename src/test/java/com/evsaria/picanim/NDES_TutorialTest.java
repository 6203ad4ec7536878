/*
 * Checks that both the video list's question icon and the editor's help menu start the tutorial
 * activity, and that the ad frames on those screens hold no views. The tutorial is then paged
 * through six titled slides with Next until Done finishes it, and a second copy is closed with
 * Skip from its first slide. Titles and buttons are found by walking the window's view tree for
 * TextViews and matching their text, and every shown title must sit on an amber_50 background.
 */
package com.evsaria.picanim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evsaria.picanim.activites.NDES_EditActivity;
import com.evsaria.picanim.activites.NDES_PIMTutActivity;
import com.evsaria.picanim.activites.NDES_VdoListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The tutorial, from My videos and from the editor, with the ad slots left empty.
 */
@RunWith(RobolectricTestRunner.class)
public class NDES_TutorialTest extends NDES_TestSupport {
    /**
     * Slide titles in the order Next should reach them.
     */
    private static final String[] TITLES = {"Motion Tool", "Sequence Tool", "Stabilizer Tool", "Select Tool",
            "Mask Tool", "Erase Tool"};

    /**
     * Buttons are TextViews too, so they are collected with the titles; recursion goes only into
     * ViewGroups.
     */
    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static List<TextView> texts(NDES_PIMTutActivity tutorial) {
        List<TextView> texts = new ArrayList<>();
        // Starting from the decor view takes in both the current slide and the button bar.
        collect(tutorial.getWindow().getDecorView(), texts);
        return texts;
    }

    private static Button button(NDES_PIMTutActivity tutorial, String label) {
        for (TextView text : texts(tutorial)) {
            // Matches on the exact label; when none matches the AssertionError names the missing
            // label, so the test fails with it.
            if (text instanceof Button && text.getText().toString().equals(label)) {
                return (Button) text;
            }
        }
        throw new AssertionError("no " + label + " button");
    }

    /**
     * Whether the slide with this title is on screen; a shown slide must be on the amber background.
     */
    private static boolean shows(NDES_PIMTutActivity tutorial, String title) {
        for (TextView text : texts(tutorial)) {
            // isShown is true only when the view and all its ancestors are visible and attached,
            // so only titles on screen count.
            if (text.isShown() && text.getText().toString().equals(title)) {
                // The parent's background must be a ColorDrawable, or the cast fails the test.
                assertEquals(ContextCompat.getColor(tutorial, R.color.amber_50), ((ColorDrawable) ((View) text.getParent()).getBackground()).getColor());
                return true;
            }
        }
        return false;
    }

    @Test
    public void tutorialOpensFromBothPlacesStepsThroughSixToolsAndClosesBothWays() throws Exception {
        NDES_VdoListActivity list = Robolectric.setupActivity(NDES_VdoListActivity.class);
        // The ad frame's first child having no children shows that no ad view was added to it.
        assertEquals(0, ((ViewGroup) ((ViewGroup) list.findViewById(R.id.bannersizes_fl_adframe)).getChildAt(0)).getChildCount());
        list.findViewById(R.id.imgQuestion).performClick();
        Intent fromList = shadowOf(list).getNextStartedActivity();
        assertEquals(NDES_PIMTutActivity.class.getName(), fromList.getComponent().getClassName());

        // Any photo opens the editor; the size matters only for decoding speed.
        NDES_EditActivity editor = openEditor(writePhoto("help", 300, 200, 1));
        assertEquals(0, ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.bannersizes_fl_adframe)).getChildAt(0)).getChildCount());
        shadowOf(editor).clickMenuItem(R.id.PIMhelp);
        Intent fromEditor = shadowOf(editor).getNextStartedActivity();
        assertEquals(NDES_PIMTutActivity.class.getName(), fromEditor.getComponent().getClassName());

        // Built from the list's intent; the editor's intent is used for the skip run below.
        NDES_PIMTutActivity tutorial = Robolectric.buildActivity(NDES_PIMTutActivity.class, fromList).setup().get();
        // Next is clicked once per title but the last, so after five clicks the sixth slide, Erase
        // Tool, should show.
        for (int i = 0; i < TITLES.length - 1; i++) {
            assertTrue(shows(tutorial, TITLES[i]));
            button(tutorial, "Next").performClick();
        }
        assertTrue(shows(tutorial, "Erase Tool"));
        // Still open on the last slide, so only the Done click below finishes it.
        assertFalse(tutorial.isFinishing());
        button(tutorial, "Done").performClick();
        assertTrue(tutorial.isFinishing());

        NDES_PIMTutActivity skipped = Robolectric.buildActivity(NDES_PIMTutActivity.class, fromEditor).setup().get();
        assertTrue(shows(skipped, "Motion Tool"));
        button(skipped, "Skip").performClick();
        assertTrue(skipped.isFinishing());
    }
}
