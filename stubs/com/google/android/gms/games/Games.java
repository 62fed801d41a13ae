/*
 * Stand-in for Google Play services, which can't be had here: the Games API, its scope and its
 * saved games.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");
    public static final Snapshots Snapshots = new Snapshots();

    private Games() {}
}
