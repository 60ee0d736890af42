// Stand-in for Facebook SDK 3's Request: a Graph API request. executeAsync() posts it, from a
// background thread, to https://graph.facebook.com/<graph path> through the app's "server" setting
// (Config.serverUrl): a form with the request's parameters and, for an upload, the photo's bytes in
// base64 as "source". The callback is called from the main looper with a Response whose error is
// the server's error message (or the failure to reach it), or null when the post was kept. A
// session that is not open gets an error without anything being sent.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONObject;

import tw.com.ralvobex.utilities.Config;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;
    private File photo;

    /** A null parameters Bundle is replaced by an empty one, which getParameters() returns. */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        // httpMethod is ignored: every request goes out as a POST, while the SDK sends it with the
        // given method.
        this.session = session;
        this.graphPath = graphPath;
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

    /**
     * Returns nothing; the SDK's executeAsync returns the RequestAsyncTask it started.
     */
    public void executeAsync() {
        final String url = Config.serverUrl("https://graph.facebook.com/" + graphPath);
        new Thread(new Runnable() {
            public void run() {
                final Response response = new Response(session == null || !session.isOpened()
                        ? new FacebookRequestError("Session is not open") : post(url));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    /** Sends the form; null when the server kept the post, else why not. */
    private FacebookRequestError post(String url) {
        try {
            Bundle fields = new Bundle(parameters);
            if (photo != null) {
                fields.putString("source", Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP));
            }
            StringBuilder form = new StringBuilder();
            for (String key : fields.keySet()) {
                if (fields.get(key) != null) {
                    form.append(form.length() > 0 ? "&" : "").append(key).append('=')
                            .append(URLEncoder.encode(fields.get(key).toString(), "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return null;
            }
            String body = new Scanner(connection.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
            return new FacebookRequestError(new JSONObject(body).getJSONObject("error").getString("message"));
        } catch (Exception e) {
            return new FacebookRequestError(String.valueOf(e));
        }
    }
}
