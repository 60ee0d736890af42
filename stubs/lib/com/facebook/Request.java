// Stand-in for Facebook SDK 3's Request: a Graph API request that completes without any network.
// executeAsync() calls the callback from the main looper with a Response whose error is null, or
// with an error when the session is not open or the photo to upload is no longer there.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final Bundle parameters;
    private final Callback callback;
    private File photo;

    /** A null parameters Bundle is replaced by an empty one, which getParameters() returns. */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    /** A POST to me/photos; throws FileNotFoundException if the file is not there. */
    public static Request newUploadPhotoRequest(Session session, File file, Callback callback)
            throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        Request request = new Request(session, "me/photos", null, HttpMethod.POST, callback);
        request.photo = file;
        return request;
    }

    /** The request's own Bundle: what is put in it goes with the request. */
    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Response response = new Response(check());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private FacebookRequestError check() {
        if (session == null || !session.isOpened()) {
            return new FacebookRequestError("Session is not open");
        }
        if (photo != null && !photo.isFile()) {
            return new FacebookRequestError("Photo not found: " + photo.getPath());
        }
        return null;
    }
}
