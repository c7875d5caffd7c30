/*
 * Firebase-mapped holder for two strings, l and t; unknown database keys are ignored.
 */
package uk.co.zalnovik.basegameutils;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CloudMessagingData {

    public String l;

    public String t;
}
