// Stand-in for the Facebook SDK's FacebookSdk: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

import android.content.Context;
import android.util.Log;

/** SDK start-up. The stand-in has nothing to set up. */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        Log.i("FacebookSdk", "sdkInitialize (stand-in, no Facebook connection)");
    }
}
