package uk.co.zalnovik.basegameutils;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class MultiplayerInvite {

    // Keys of this object's fields in the database.

    public static final String INVITE_ID = "id";
    public static final String TIMESTAMP_ID = "t";

    /**
     * Field names double as database keys, so they must stay equal to the constants above.
     */
    public String id;

    public long t;

    public MultiplayerInvite() {
        // Default constructor required for DataSnapshot.getValue()
    }

    public MultiplayerInvite(String id) {
        t = 0;
        this.id = id;
    }

}
