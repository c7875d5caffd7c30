package uk.co.zalnovik.basegameutils;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.util.Map;

// Sending form of MultiplayerInvite: the timestamp is filled in by the server.

@IgnoreExtraProperties
public class MultiplayerInvite_Sending {


    // Keys of this object's fields in the database.

    public static final String INVITE_ID = "id";

    public String id;

    public Map<String, String> t;

    public MultiplayerInvite_Sending() {
        // Default constructor required for DataSnapshot.getValue()
    }

    public MultiplayerInvite_Sending(String id) {
        // The server replaces this placeholder with its own time in milliseconds on write. Reading
        // it back yields a long, as MultiplayerInvite holds it.
        t = ServerValue.TIMESTAMP;
        this.id = id;
    }

}
