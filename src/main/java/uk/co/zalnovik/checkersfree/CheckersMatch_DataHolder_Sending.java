package uk.co.zalnovik.checkersfree;

import com.google.android.gms.games.Player;
import com.google.firebase.database.IgnoreExtraProperties;

// For sending - match data needs to have different parameter types so dates can be sent via the server, so use a different object

@IgnoreExtraProperties
public class CheckersMatch_DataHolder_Sending {

    // Keys of this object's fields in the database.

    public final static String MOVESLIST = "m";
    public final static String DATA = "d";

    public String m;
    /**
     * Same keys as CheckersMatch_DataHolder, but d carries a server-set timestamp, so the stored
     * record reads back as CheckersMatch_DataHolder.
     */
    public CheckersMatch_Data_Sending d;

    public CheckersMatch_DataHolder_Sending() {
        // Default constructor required for DataSnapshot.getValue()

        d = null;
    }


    public CheckersMatch_DataHolder_Sending(Player joiner) {

        m = "0";
        d = new CheckersMatch_Data_Sending(joiner);
    }

}
