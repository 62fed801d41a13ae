/*
 * Stand-in for Google Play services' saved games, which can't be had here: an in-memory store
 * that keeps what is committed, per snapshot name, for the life of the process.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();
    }

    public interface CommitSnapshotResult extends Result {
    }

    private static final Map<String, SnapshotMetadata> store = new HashMap<String, SnapshotMetadata>();

    /**
     * The client is ignored, and this stub never reports a snapshot conflict, unlike the real
     * service.
     */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        SnapshotMetadata metadata;
        synchronized (store) {
            metadata = store.get(fileName);
            if (metadata == null && createIfNotFound) {
                metadata = new SnapshotMetadata(fileName, new byte[0]);
                store.put(fileName, metadata);
            }
        }
        final Status status = new Status(metadata != null ? Status.SUCCESS : STATUS_SNAPSHOT_NOT_FOUND);
        final Snapshot snapshot = metadata != null ? new Snapshot(metadata) : null;
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public Snapshot getSnapshot() {
                return snapshot;
            }
        });
    }

    /**
     * The change is ignored here; only the contents, with a fresh timestamp, are kept.
     */
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        SnapshotMetadata metadata = new SnapshotMetadata(snapshot.getMetadata().getUniqueName(),
                snapshot.getSnapshotContents().bytes());
        synchronized (store) {
            store.put(metadata.getUniqueName(), metadata);
        }
        final Status status = new Status(Status.SUCCESS);
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
