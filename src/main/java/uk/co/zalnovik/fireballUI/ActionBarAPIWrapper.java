package uk.co.zalnovik.fireballUI;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Options menu and action bar calls on an activity. An activity without an action bar is left
 * alone.
 */
public final class ActionBarAPIWrapper {

	private ActionBarAPIWrapper() {
	}

	public static void invalidateOptionsMenu(Activity aActivity) {
		aActivity.invalidateOptionsMenu();
	}

	/* aFull is taken for callers' sake; the bar is shown the same way either way */
	public static void showActionBar(Activity aActivity, boolean aFull) {
		ActionBar bar = aActivity.getActionBar();
		if (bar != null) {
			bar.show();
		}
	}

	public static void hideActionBar(Activity aActivity) {
		ActionBar bar = aActivity.getActionBar();
		if (bar != null) {
			bar.hide();
		}
	}
}
