// Stand-in for the Facebook SDK's CallbackManager: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

import android.content.Intent;

/**
 * Receives the activity results of a Facebook login. The stand-in's login answers
 * without an activity result, so the manager made here handles none.
 */
public interface CallbackManager {

    /** @return whether the result belonged to a Facebook login */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
