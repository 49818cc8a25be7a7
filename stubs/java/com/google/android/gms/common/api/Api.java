// Stand-in for Google Play services' API descriptor (only its name is used).
package com.google.android.gms.common.api;

public final class Api<O> {
    final String name;

    public Api(String name) { this.name = name; }
}
