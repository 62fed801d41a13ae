/*
 * Stand-in for Google Play services, which can't be had here: the Drive API and its scope.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");

    private Drive() {}
}
