package uk.co.zalnovik.basegameutils;

import com.google.firebase.database.i;

/**
 * Public fields with no setters; the database maps each field by its name.
 */
@i
public class CloudMessagingData {

    public String l;

    public String t;
}
