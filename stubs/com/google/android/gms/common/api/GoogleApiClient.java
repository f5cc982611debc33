// Stand-in for Google Play services' GoogleApiClient, which needs the Play services app that no
// machine here has. It holds the context that the settings check reads.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
  public final Context context;

  private GoogleApiClient(Context context) {
    this.context = context;
  }

  /**
   * Does nothing in this stub, whereas Play services' client starts a connection and reports it to
   * its connection callbacks.
   */
  public void connect() {
  }

  public static class Builder {
    private final Context context;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Ignores the API in this stub; the real builder records it for connecting.
     */
    public Builder addApi(Api api) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context);
    }
  }
}
