/*
 * Firebase-mapped match state: a status code, a time t, move data md and a move number mn, stored
 * under the short keys below. The status constants are the values s can take. compareTo orders
 * instances by t with the largest first, so sorting a list puts the most recently updated match at
 * the front.
 */
package uk.co.zalnovik.checkersfree;

import com.google.android.gms.games.Player;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CheckersMatch_Data implements Comparable<CheckersMatch_Data> {

    // Keys of this object's fields in the database.

    public static final String STATUS = "s";
    public static final String LASTUPDATED = "t";
    public static final String MOVEDATA = "md";
    public static final String MOVENUMBER = "mn";

    public final static int MATCH_STATUS_UNJOINED_SEARCHING = 0;
    public final static int MATCH_STATUS_UNJOINED_WAITING = 1;

    public final static int MATCH_STATUS_INPROGRESS_CREATOR_TURN = 2;
    public final static int MATCH_STATUS_INPROGRESS_JOINER_TURN = 3;

    public final static int MATCH_STATUS_INPROGRESS_CREATOR_LEFT = 4;
    public final static int MATCH_STATUS_INPROGRESS_JOINER_LEFT = 5;

    public final static int MATCH_STATUS_COMPLETE = 6;
    public final static int MATCH_STATUS_COMPLETE_PLAYER_LEFT = 7;

    public final static int MATCH_STATUS_EXPIRED = 8;
    public final static int MATCH_STATUS_EXPIRED_PLAYER_LEFT = 9;

    public final static int MATCH_STATUS_INVITE_DECLINED = 10;

    public final static int MATCH_STATUS_BOTH_LEFT = 11;

    public int s;
    public long t;
    public String md;

    public int mn;

    public CheckersMatch_Data() {
        // Default constructor required for DataSnapshot.getValue()
    }


    /**
     * A fresh instance has md "0", mn -1 and t 0; its status is 0 when there is no joiner and 1
     * when one is given.
     */
    public CheckersMatch_Data(Player joiner) {

        md = "0";
        mn = -1;
        t = 0;

        s = joiner == null ? MATCH_STATUS_UNJOINED_SEARCHING : MATCH_STATUS_UNJOINED_WAITING;
    }



    // Most recently updated first
    @Override
    public int compareTo(CheckersMatch_Data other) {

        // Reversed order on t: for t 5 and other.t 9 it returns 1, so the larger time sorts first;
        // equal times return 0 and keep their order under a stable sort.
        if (other.t == t) {

            return 0;
        }
        else if (other.t > t) {

            return 1;
        }

        return -1;
    }
}
