// Stand-in for the Facebook SDK's HttpMethod: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

/** The HTTP method of a GraphRequest. */
public enum HttpMethod {
    GET, POST, DELETE
}
