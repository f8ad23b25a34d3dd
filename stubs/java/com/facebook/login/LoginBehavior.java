// Stand-in for the Facebook SDK's LoginBehavior: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook.login;

/** How a login is shown: through the Facebook app when present, or only in a web dialog. */
public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, WEB_ONLY
}
