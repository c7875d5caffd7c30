package uk.co.zalnovik.checkersfree;

import com.google.android.gms.games.Player;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CheckersMatch_DataHolder {

    // Keys of this object's fields in the database.

    public final static String MOVESLIST = "m";
    public final static String DATA = "d";

    public String m;
    public CheckersMatch_Data d;

    public CheckersMatch_DataHolder() {
        // Default constructor required for DataSnapshot.getValue()

        d = null;
    }


    /**
     * m and the data's md both start as "0". The status of d follows whether joiner is null.
     */
    public CheckersMatch_DataHolder(Player joiner) {

        m = "0";
        d = new CheckersMatch_Data(joiner);
    }

}
