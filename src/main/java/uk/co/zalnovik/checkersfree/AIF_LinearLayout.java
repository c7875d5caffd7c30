/*
 * LinearLayout that plays an entrance animation over its children on the first changed layout pass
 * and an exit animation when dismissLayout is called, each chosen from fade, cascade, slide,
 * expand or random through the AIF_AnimatedLayout XML attributes. The state moves from STARTING to
 * ACTIVE to ENDING to DEAD: onLayout or dismissLayout start the child animations and disable the
 * animated children, and the shared listener posts a START or END message to the activity's
 * handler when the child that finishes last is done. After an animation, only
 * animationEndMessageReceived advances the state, so whatever handles the message has to call it.
 * With no animation, or animations switched off, the message is sent at once and the state jumps
 * straight ahead.
 */
package uk.co.zalnovik.checkersfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

public class AIF_LinearLayout extends LinearLayout {

    public final static int ANIMATION_NONE = 0;
    public final static int ANIMATION_FADE = 1;
    public final static int ANIMATION_CASCADE = 2;
    public final static int ANIMATION_SLIDE = 3;
    public final static int ANIMATION_EXPAND = 4;
    /**
     * Resolved at each run to one of the values 1 to 4 above by Random.nextInt(4) + 1, so it is
     * never played as such.
     */
    public final static int ANIMATION_RANDOM = 20;

    /**
     * The layout stays in STARTING until the entrance is over and animationEndMessageReceived is
     * called; onLayout only animates in this state.
     */
    public final static int STATE_STARTING = 0;

    public final static int STATE_ACTIVE = 1;

    public final static int STATE_ENDING = 2;
    public final static int STATE_DEAD = 3;
    /**
     * Sent to the handler: START when the entrance is over, END when the exit is over, and in both
     * cases also at once when no animation was played.
     */
    public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 10998;
    public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 10999;

    /**
     * Optional easing for the entrance (in) and exit (out); null keeps the platform default, and
     * fade animations never use either.
     */
    public Interpolator mInterp_in = null;
    public Interpolator mInterp_out = null;
    private int mCurrentLayoutState = STATE_STARTING;
    private boolean mAnimationsActive = true;
    private int mAnimationStart = ANIMATION_NONE;
    private int mAnimationEnd = ANIMATION_NONE;
    /**
     * Delay in milliseconds between successive children's start offsets; 100 unless the XML sets
     * it.
     */
    private int mAnimationElementLag = 100;
    /**
     * Target for the START and END messages; when null no message is sent, yet the state still
     * only advances after an animation through animationEndMessageReceived.
     */
    private Handler mActivityHandler;


    public AIF_LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCurrentLayoutState = STATE_STARTING;

        // The layout editor gets no animations, so its preview shows the children in place.
        if (isInEditMode()) {
            mAnimationsActive = false;
        }

        TypedArray a;

        // Attribute indices: 2 is the start animation, 1 the end animation and 0 the per-child
        // lag; strings not matched below leave the NONE default.
        a = getContext().obtainStyledAttributes(attrs,

                R.styleable.AIF_AnimatedLayout);

        // The Start attribute
        String animationStartString = a.getString(2);

        if (animationStartString != null) {

            if (animationStartString.contentEquals("none")) {

                mAnimationStart = ANIMATION_NONE;
            }
            else if (animationStartString.contentEquals("fade")) {

                mAnimationStart = ANIMATION_FADE;
            }
            else if (animationStartString.contentEquals("cascade")) {

                mAnimationStart = ANIMATION_CASCADE;
            }
            else if (animationStartString.contentEquals("slide")) {

                mAnimationStart = ANIMATION_SLIDE;
            }
            else if (animationStartString.contentEquals("expand")) {

                mAnimationStart = ANIMATION_EXPAND;
            }
            else if (animationStartString.contentEquals("random")) {

                mAnimationStart = ANIMATION_RANDOM;
            }
        }

        // The End attribute
        String animationEndString = a.getString(1);

        if (animationEndString != null) {

            if (animationEndString.contentEquals("none")) {

                mAnimationEnd = ANIMATION_NONE;
            }
            else if (animationEndString.contentEquals("fade")) {

                mAnimationEnd = ANIMATION_FADE;
            }
            else if (animationEndString.contentEquals("cascade")) {

                mAnimationEnd = ANIMATION_CASCADE;
            }
            else if (animationEndString.contentEquals("slide")) {

                mAnimationEnd = ANIMATION_SLIDE;
            }
            else if (animationEndString.contentEquals("expand")) {

                mAnimationEnd = ANIMATION_EXPAND;
            }
            else if (animationEndString.contentEquals("random")) {

                mAnimationEnd = ANIMATION_RANDOM;
            }
        }

        String animationElementLagString = a.getString(0);

        if (animationElementLagString != null) {

            // The lag must be a plain integer; any other text makes parseInt throw
            // NumberFormatException during inflation.
            mAnimationElementLag = Integer.parseInt(animationElementLagString.trim());
        }

        a.recycle();

    }

    /**
     * Must be set before the entrance finishes, or before the first layout pass when there is no
     * entrance, or that START message is lost.
     */
    public void setActivityHandler(Handler activityHandler) {

        mActivityHandler = activityHandler;
    }

    /**
     * Called back with the START or END message: ENDING becomes DEAD, and STARTING becomes ACTIVE
     * with every child enabled again, undoing the setEnabled(false) done when the entrance began.
     * In ACTIVE or DEAD it does nothing.
     */
    public void animationEndMessageReceived() {

        if (mCurrentLayoutState == STATE_ENDING) {

            mCurrentLayoutState = STATE_DEAD;
        }
        else if (mCurrentLayoutState == STATE_STARTING) {

            mCurrentLayoutState = STATE_ACTIVE;

            // Enable the buttons now

            int numberChildren = getChildCount();

            for (int i = 0; i < numberChildren; i++) {

                View child = getChildAt(i);

                child.setEnabled(true);
            }
        }
    }

    /**
     * Checked only when an animation is about to begin, so switching it off does not stop one
     * already running.
     */
    public void setAnimationsActive(boolean active) {

        mAnimationsActive = active;
    }

    public void setInterpolators (Interpolator interp_in, Interpolator interp_out) {

        mInterp_in = interp_in;
        mInterp_out = interp_out;
    }

    /**
     * Starts the exit; calls in any state but ACTIVE are ignored, including calls made while the
     * entrance is still playing.
     */
    public void dismissLayout() {

        if (mCurrentLayoutState != STATE_ACTIVE) {

            // can ignore extra dismiss calls
            return;
        }

        // Without an exit animation the children stay enabled and visible, END is sent at once,
        // and the state skips ENDING.
        if ((mAnimationEnd == ANIMATION_NONE) || (!mAnimationsActive)) {

            // No dismissal animation - pretend we've done it.

            if (mActivityHandler != null) {

                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
            }

            mCurrentLayoutState = STATE_DEAD;

            return;
        }

        // Begin the end animation

        mCurrentLayoutState = STATE_ENDING;

        int actualAnimation = mAnimationEnd;

        if (mAnimationEnd == ANIMATION_RANDOM) {

            // Pick one of the animations at random
            Random r = new Random();

            // nextInt(4) gives 0 to 3, so this yields 1 to 4: fade, cascade, slide or expand.
            actualAnimation = r.nextInt(4) + 1;
        }

        // With no children nothing animates, no listener runs and no END message is produced, so
        // the state stays ENDING.
        int numberChildren = getChildCount();

        for (int i = 0; i < numberChildren; i++) {

            View child = getChildAt(i);

            short childStartX = (short) child.getLeft();
            short childStartY = (short) child.getTop();
            short childWidth = (short) child.getWidth();
            short childHeight = (short) child.getHeight();
            int heightContainer = getHeight();

            Animation animation = null;

            if (actualAnimation == ANIMATION_SLIDE) {

                // Exit slide: child 0 rises by its top plus its height, e.g. top 20 and height 50
                // give -70, leaving its bottom edge at the layout's top. The last child drops by
                // the same sum, and middle children go sideways by their left plus width, odd
                // indices to the left and even ones to the right.
                if (i == 0) {

                    // First child leaves through the top

                    animation = new TranslateAnimation( 0,
                            0,
                            0,
                            -childStartY - childHeight);

                    animation.setDuration(400);
                } else if (i == numberChildren - 1) {

                    // Last child leaves through the bottom

                    animation = new TranslateAnimation( 0,
                            0,
                            0,
                            childStartY + childHeight);

                    animation.setDuration(800);
                } else {

                    if ((i % 2) == 1) {

                        animation = new TranslateAnimation( 0,
                                -childStartX - childWidth,
                                0,
                                0);

                        animation.setDuration(800);
                    } else {

                        animation = new TranslateAnimation( 0,
                                childStartX + childWidth,
                                0,
                                0);

                        animation.setDuration(800);
                    }
                }

                // Offsets grow with the index, and the last child also has the longest duration
                // (800 against 400 for child 0), so it finishes last and carries the listener;
                // e.g. with lag 100 and 5 children the last starts at 400 ms and ends at 1200 ms.
                animation.setStartOffset(i * mAnimationElementLag);
                // fillAfter keeps each child drawn at its end position instead of reappearing in
                // its laid-out place when the animation ends.
                animation.setFillAfter(true);

                if (mInterp_out != null) {

                    animation.setInterpolator(mInterp_out);
                }

                if (i == numberChildren - 1) {

                    animation.setAnimationListener(animationListener);
                }
            } else if (actualAnimation == ANIMATION_CASCADE) {

                // Exit cascade: every child drops by the layout's full height, which takes even
                // the top child below the bottom edge.
                animation = new TranslateAnimation( 0,
                        0,
                        0,
                        heightContainer);

                animation.setDuration(500);

                // Offsets run in reverse, so the last child leaves first and child 0, starting at
                // (n - 1) × lag with the same 500 ms duration, finishes last; that is why it
                // carries the listener.
                animation.setStartOffset((numberChildren - 1 - i) * mAnimationElementLag);
                animation.setFillAfter(true);

                if (mInterp_out != null) {

                    animation.setInterpolator(mInterp_out);
                }

                if (i == 0) {

                    animation.setAnimationListener(animationListener);
                }
            } else if (actualAnimation == ANIMATION_FADE) {

                // Fade does not apply mInterp_out.
                animation = new AlphaAnimation((float) 1.0, (float) 0.0);
                animation.setDuration(500);

                animation.setStartOffset(i * mAnimationElementLag);
                animation.setFillAfter(true);;

                if (i == numberChildren - 1) {

                    animation.setAnimationListener(animationListener);
                }
            } else if (actualAnimation == ANIMATION_EXPAND) {

                // Shrinks to nothing around the child's centre; the pivot is in pixels with
                // integer halves, e.g. width 101 gives 50.
                animation = new ScaleAnimation(     1.0f,
                        0.0f,
                        1.0f,
                        0.0f,
                        childWidth / 2,
                        childHeight / 2);

                animation.setDuration(500);

                animation.setStartOffset(i * mAnimationElementLag);
                animation.setFillAfter(true);;

                if (mInterp_out != null) {

                    animation.setInterpolator(mInterp_out);
                }

                if (i == numberChildren - 1) {

                    animation.setAnimationListener(animationListener);
                }
            }

            if (animation != null) {

                // Only children that got an animation are disabled; after the exit they are not
                // enabled again, since ENDING moves only to DEAD.
                child.startAnimation(animation);

                // Disable the buttons so we can't press them during the animation
                child.setEnabled(false);
            }
        }
    }

    /**
     * Runs the entrance only on a pass whose bounds changed and while still STARTING. Because the
     * state stays STARTING until the START message is handled, another changed pass before then
     * starts the entrance over.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!changed) {

            return;
        }

        if (mCurrentLayoutState != STATE_STARTING) {

            return;
        }

        // As in the exit, no animation means START is sent now, the children are never disabled,
        // and the state goes straight to ACTIVE.
        if ((mAnimationStart == ANIMATION_NONE) || (!mAnimationsActive)) {

            // No start animation - pretend we've done it.

            if (mActivityHandler != null) {

                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
            }

            mCurrentLayoutState = STATE_ACTIVE;

            return;
        }

        // Begin the start animation

        int actualAnimation = mAnimationStart;

        if (mAnimationStart == ANIMATION_RANDOM) {

            // Pick one of the animations at random
            Random rand = new Random();

            actualAnimation = rand.nextInt(4) + 1;
        }

        // With no children nothing animates and no START message is sent, so the state stays
        // STARTING.
        int numberChildren = getChildCount();

        for (int i = 0; i < numberChildren; i++) {

            View child = getChildAt(i);

            short childStartX = (short) child.getLeft();
            short childStartY = (short) child.getTop();
            short childWidth = (short) child.getWidth();
            short childHeight = (short) child.getHeight();

            Animation animation = null;

            // Entrance slide mirrors the exit: each child starts at the offset where the exit
            // would leave it and moves back to 0, e.g. child 0 with top 20 and height 50 starts 70
            // pixels up.
            if (actualAnimation == ANIMATION_SLIDE) {

                if (i == 0) {

                    // First child comes in from the top

                    animation = new TranslateAnimation( 0,
                            0,
                            -childStartY - childHeight,
                            0);

                    animation.setDuration(400);
                } else if (i == numberChildren - 1) {

                    // Last child comes in from the bottom

                    animation = new TranslateAnimation( 0,
                            0,
                            childStartY + childHeight,
                            0);

                    animation.setDuration(800);
                } else {

                    if ((i % 2) == 1) {

                        animation = new TranslateAnimation( -childStartX - childWidth,
                                0,
                                0,
                                0);

                        animation.setDuration(800);
                    } else {

                        animation = new TranslateAnimation( childStartX + childWidth,
                                0,
                                0,
                                0);

                        animation.setDuration(800);
                    }
                }

                if (mInterp_in != null) {

                    animation.setInterpolator(mInterp_in);
                }

                // Same i × lag order as the exit slide, so the last child, with the longer
                // duration, finishes last.
                animation.setStartOffset(i * mAnimationElementLag);
            } else if (actualAnimation == ANIMATION_CASCADE) {

                // Entrance cascade: each child drops in from just above the top, starting higher
                // by its own top plus its height.
                animation = new TranslateAnimation( 0,
                        0,
                        -childStartY - childHeight,
                        0);

                animation.setDuration(500);

                if (mInterp_in != null) {

                    animation.setInterpolator(mInterp_in);
                }

                // Reversed offsets again: the last child starts first and child 0 starts at (n -
                // 1) × lag, so child 0 finishes last.
                animation.setStartOffset((numberChildren - i - 1) * mAnimationElementLag);
            } else if (actualAnimation == ANIMATION_FADE) {

                // Fades in from transparent, again without mInterp_in.
                animation = new AlphaAnimation((float) 0.0, (float) 1.0);
                animation.setDuration(500);

                animation.setStartOffset(i * mAnimationElementLag);
            } else if (actualAnimation == ANIMATION_EXPAND) {

                animation = new ScaleAnimation(     0.0f,
                        1.0f,
                        0.0f,
                        1.0f,
                        childWidth / 2,
                        childHeight / 2);

                animation.setDuration(500);

                if (mInterp_in != null) {

                    animation.setInterpolator(mInterp_in);
                }

                animation.setStartOffset(i * mAnimationElementLag);
            }

            if (animation != null) {

                // The cascade's offsets run in reverse, so child 0 finishes last and carries the
                // listener; in the others the last child does.
                if (i == (actualAnimation == ANIMATION_CASCADE ? 0 : numberChildren - 1)) {

                    animation.setAnimationListener(animationListener);
                }

                // Disable the buttons so we can't press them during the animation
                child.setEnabled(false);

                // Children are disabled before their animation starts and stay so until
                // animationEndMessageReceived sees STARTING.
                child.startAnimation(animation);
            }
        }
    }

    /**
     * Returns one of the STATE_ values; dismissLayout acts only when this is ACTIVE.
     */
    public int getLayoutState() {

        return(mCurrentLayoutState);
    }

    /**
     * Shared by every animation that gets a listener, which is only the child expected to finish
     * last. It does not change the state; it posts START or END according to the current state and
     * leaves the transition to animationEndMessageReceived. With no handler it posts nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {

            if (mCurrentLayoutState == STATE_ENDING) {

                if (mActivityHandler == null) {

                    return;
                }

                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
            }
            else if (mCurrentLayoutState == STATE_STARTING) {

                if (mActivityHandler == null) {

                    return;
                }

                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
}
