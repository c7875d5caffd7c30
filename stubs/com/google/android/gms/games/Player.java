/* Stand-in for Play Games' Player; no player exists without sign-in. */
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcelable;

public interface Player extends Parcelable {

    Player freeze();

    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();
}
