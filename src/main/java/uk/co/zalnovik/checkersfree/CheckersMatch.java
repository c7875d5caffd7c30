/*
 * Firebase-mapped match record: a version, a header with creator, joiner and rules, a data holder,
 * and two online flags, each stored under the short key given by the constants below. The default
 * constructor leaves every field null or false until a snapshot fills it.
 */
package uk.co.zalnovik.checkersfree;

import com.google.android.gms.games.Player;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CheckersMatch {

    // Keys of this object's fields in the database.

    public final static String VERSION = "v";
    public final static String HEADER = "h";
    public final static String DATA_HOLDER = "dh";
    public final static String CREATOR_ONLINE = "co";
    public final static String JOINER_ONLINE = "jo";

    public String v;
    public CheckersMatch_Header h;
    public CheckersMatch_DataHolder dh;
    public boolean co;
    public boolean jo;

    public CheckersMatch() {
        // Default constructor required for DataSnapshot.getValue()

        v = null;
        h = null;
        dh = null;
        co = false;
        jo = false;
    }

    /**
     * Header and data holder are built from the same joiner, so a null joiner gives both a null
     * joiner id and status 0; both online flags start false.
     */
    public CheckersMatch(String creatorId, Player joiner, int rules) {

        v = "1";
        h = new CheckersMatch_Header(creatorId, joiner, rules);
        dh = new CheckersMatch_DataHolder(joiner);
        co = false;
        jo = false;
    }
}
