/*
 * Builds an AIF_LinearLayout from an attribute set that names only an end animation ("fade") and
 * gives it one child and bounds. It then checks that the layout is active before dismissal and
 * ending after it.
 */
package uk.co.zalnovik.checkersfree;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIF_LinearLayoutTest {

    @Test
    public void anEndAnimationGivenWithoutAStartOnePlaysOnDismissal() {
        Context context = RuntimeEnvironment.getApplication();
        AIF_LinearLayout layout = new AIF_LinearLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationEnd, "fade").build());
        layout.addView(new View(context));
        // The state check below expects the layout to be active once it has a child and its
        // bounds.
        layout.layout(0, 0, 100, 100);
        assertEquals(AIF_LinearLayout.STATE_ACTIVE, layout.getLayoutState());

        layout.dismissLayout();
        assertEquals(AIF_LinearLayout.STATE_ENDING, layout.getLayoutState());
    }
}
