// Stand-in for Facebook SDK 3's Response: the outcome of a stand-in Request, an error or none.
package com.facebook;

/**
 * Only the error is kept; the SDK's Response also carries the returned graph object.
 */
public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }
}
