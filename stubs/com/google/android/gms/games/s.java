/* Stand-in for Play Games' SnapshotsClient (obfuscated name s); nothing calls it. */
package com.google.android.gms.games;

public class s {
}
