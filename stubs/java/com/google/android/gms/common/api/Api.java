// Stand-in for Google Play services' API descriptor (only passed to GoogleApiClient.Builder.addApi).
package com.google.android.gms.common.api;

public final class Api<O> {
    public Api(String name) { }
}
