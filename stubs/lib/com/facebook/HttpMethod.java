// Stand-in for Facebook SDK 3's HttpMethod: the method of a Graph API request.
package com.facebook;

public enum HttpMethod {
    /**
     * Only POST here; the SDK's enum also has GET and DELETE.
     */
    POST
}
