// Stand-in for Google Play services' client (a sign-in service, not rebuilt): it only carries the options
// of the APIs it was built with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Map<String, Object> apis;

    private GoogleApiClient(Map<String, Object> apis) { this.apis = apis; }

    public Object options(String apiName) { return apis.get(apiName); }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Map<String, Object> apis = new HashMap<>();

        public Builder(Context context) { }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) { return this; }

        public <O> Builder addApi(Api<O> api, O options) { apis.put(api.name, options); return this; }

        public GoogleApiClient build() { return new GoogleApiClient(apis); }
    }
}
