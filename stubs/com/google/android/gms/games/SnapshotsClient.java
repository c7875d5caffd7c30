/* Stand-in for Play Games' SnapshotsClient; nothing calls it. */
package com.google.android.gms.games;

public class SnapshotsClient {
}
