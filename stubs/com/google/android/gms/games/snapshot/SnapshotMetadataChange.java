/*
 * Stand-in for Google Play services' saved games, which can't be had here: a change of metadata
 * made with a commit; only the empty one is used.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {}
}
