package uk.co.zalnovik.basegameutils;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class MultiplayerInviteList {

    // Keys of this object's fields in the database.

    public final static String INVITES = "i";

    /**
     * The field name is the database key, so it must stay equal to INVITES.
     */
    public HashMap<String, MultiplayerInvite> i;
}
