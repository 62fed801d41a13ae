/*
 * Stand-in for Google Play services' saved games, which can't be had here: an open snapshot,
 * holding its own copy of the contents until it is committed.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    Snapshot(SnapshotMetadata metadata) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(metadata.bytes());
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
