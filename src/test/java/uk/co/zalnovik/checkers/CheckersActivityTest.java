/*
 * Checks the first screens of the app: the activity that starts is already finishing yet is a
 * CheckersActivity, the board it shows changes with no input, and a tap on the board brings up the
 * new game menu.
 */
package uk.co.zalnovik.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.zalnovik.checkers.StartRunner.board;
import static uk.co.zalnovik.checkers.StartRunner.square;
import static uk.co.zalnovik.checkers.StartRunner.start;
import static uk.co.zalnovik.checkers.StartRunner.waitMs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A fixed screen size and density, so the layout and the squares tapped come out the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckersActivityTest {

    @Test
    public void licenceIsRefusedThenSplashDemoPlaysAndATapOpensTheNewGameMenu() throws Exception {
        Activity activity = start().get();
        assertTrue(activity.isFinishing());
        assertEquals(CheckersActivity.class, activity.getClass());

        String before = board(activity);
        assertTrue(before.contains("b") && before.contains("w"));
        // Four seconds is long enough for the board string to differ, so at least one move has
        // been played with no input.
        waitMs(4000);
        assertNotEquals(before, board(activity));

        square(activity, 0);
        waitMs(1000);
        assertTrue(activity.findViewById(R.id.EasyButton).isShown());
    }
}
