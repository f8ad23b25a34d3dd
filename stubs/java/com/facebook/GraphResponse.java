// Stand-in for the Facebook SDK's GraphResponse: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

/** The answer to a GraphRequest. The stand-in's requests always succeed. */
public class GraphResponse {

    private final String rawResponse;

    public GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /** @return the request's error; always null here */
    public FacebookException getError() {
        return null;
    }

    /** @return the response body as JSON text */
    public String getRawResponse() {
        return rawResponse;
    }
}
