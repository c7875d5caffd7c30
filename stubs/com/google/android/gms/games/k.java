/* Stand-in for Play Games' Player (obfuscated name k); no player exists without sign-in. */
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcelable;

public interface k extends Parcelable {

    /** freeze */
    k u();

    /** getPlayerId */
    String L();

    /** getDisplayName */
    String b();

    /** getIconImageUri */
    Uri c();
}
