/*
 * Firebase-mapped match header holding creator id c, joiner id j, ml starting at 0 and rules value
 * r, each stored under the short key given by the constants below.
 */
package uk.co.zalnovik.checkersfree;

import com.google.android.gms.games.Player;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CheckersMatch_Header {

    // Keys of this object's fields in the database.

    public static final String MOVELENGTH = "ml";
    public final static String CREATOR_ID = "c";
    public final static String JOINER_ID = "j";
    public final static String RULES = "r";

    public String c;
    public String j;
    public int ml;
    public int r;

    public CheckersMatch_Header() {
        // Default constructor required for DataSnapshot.getValue()
    }

    public CheckersMatch_Header(String creatorId, Player joiner, int rules) {

        c = creatorId;
        ml = 0;
        r = rules;
        // With no joiner, j stays null instead of calling getPlayerId on a null player.
        j = joiner == null ? null : joiner.getPlayerId();
    }

}
