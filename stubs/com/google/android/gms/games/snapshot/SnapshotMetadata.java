/*
 * Stand-in for Google Play services' saved games, which can't be had here: a committed
 * snapshot's name, time and bytes.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;
    private final byte[] data;
    private final long lastModified = System.currentTimeMillis();

    SnapshotMetadata(String uniqueName, byte[] data) {
        this.uniqueName = uniqueName;
        this.data = data;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }

    public long getPlayedTime() {
        return -1;
    }

    public String getCoverImageUrl() {
        return null;
    }

    byte[] bytes() {
        return data.clone();
    }
}
