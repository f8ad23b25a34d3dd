// Stand-in for the Facebook SDK's FacebookException: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

/** A failed Facebook operation. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
