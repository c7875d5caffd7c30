package uk.co.zalnovik.checkersfree;

import com.google.android.gms.games.Player;
import com.google.firebase.database.IgnoreExtraProperties;

// Sending form of CheckersMatch: the data holds a server-set timestamp, which needs a different data object.

@IgnoreExtraProperties
public class CheckersMatch_Sending {

    // Keys of this object's fields in the database.

    public final static String VERSION = "v";
    public final static String HEADER = "h";
    public final static String DATA_HOLDER = "dh";
    public final static String CREATOR_ONLINE = "co";
    public final static String JOINER_ONLINE = "jo";

    public String v;
    public CheckersMatch_Header h;
    /**
     * Only this field's type differs from CheckersMatch. It sends a server timestamp placeholder
     * that reads back as a long in CheckersMatch.
     */
    public CheckersMatch_DataHolder_Sending dh;
    public boolean co;
    public boolean jo;

    public CheckersMatch_Sending() {
        // Default constructor required for DataSnapshot.getValue()

        v = null;
        h = null;
        dh = null;
        co = false;
        jo = false;
    }

    /**
     * Same initial values as the CheckersMatch constructor, so the written and read forms stay in
     * step.
     */
    public CheckersMatch_Sending(String creatorId, Player joiner, int rules) {

        v = "1";
        h = new CheckersMatch_Header(creatorId, joiner, rules);
        dh = new CheckersMatch_DataHolder_Sending(joiner);
        co = false;
        jo = false;
    }
}
