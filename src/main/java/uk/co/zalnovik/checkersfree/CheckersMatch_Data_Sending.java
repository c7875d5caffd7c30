package uk.co.zalnovik.checkersfree;

import com.google.android.gms.games.Player;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.util.Map;

// For sending - match data needs to have different parameter types so dates can be sent via the server, so use a different object

@IgnoreExtraProperties
public class CheckersMatch_Data_Sending {

    /**
     * These must stay equal to the same constants in CheckersMatch_Data, since both classes write
     * the same s field.
     */
    public final static int MATCH_STATUS_UNJOINED_SEARCHING = 0;
    public final static int MATCH_STATUS_UNJOINED_WAITING = 1;

    /**
     * Field names match the keys declared in CheckersMatch_Data.
     */
    public int s;
    public Map<String, String> t;
    public String md;

    public int mn;

    public CheckersMatch_Data_Sending() {
        // Default constructor required for DataSnapshot.getValue()
    }


    public CheckersMatch_Data_Sending(Player joiner) {

        md = "0";
        mn = -1;
        t = ServerValue.TIMESTAMP;

        s = joiner == null ? MATCH_STATUS_UNJOINED_SEARCHING : MATCH_STATUS_UNJOINED_WAITING;
    }

}
