/*
 * Stand-in for Google Play services, which can't be had here: the name of an API a client uses.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
