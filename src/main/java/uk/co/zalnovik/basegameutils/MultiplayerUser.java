/*
 * Firebase-mapped user record with a version string, a name, a map of games and a last-online
 * number, each stored under the short key given by the constants below; keys in the database that
 * match no field are ignored when reading.
 */
package uk.co.zalnovik.basegameutils;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class MultiplayerUser {

    // Keys of this object's fields in the database.

    public final static String VERSION = "v";
    public final static String USERNAME = "n";
    public final static String GAMES = "g";
    public final static String LAST_ONLINE = "lo";

    public String v;
    public String n;
    public HashMap<String, String> g;
    public long lo;


    public MultiplayerUser() {
        // Default constructor required for DataSnapshot.getValue()
    }

    /**
     * Builds version "2" with an empty games map and lo set to 0.
     */
    public MultiplayerUser(String name, int startGames) {
        v = "2";
        n = name;
        g = new HashMap<>();
        lo = 0;
    }
}
