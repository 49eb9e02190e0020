/*
 * Static helpers for sizing views in dp, opening bundled assets and downloading a remote file into
 * the external cache directory. loadRemoteFile names its target with getCacheName and follows a
 * 301 or 302 through reload. It then streams the body in 4096-byte chunks, reporting progress to a
 * callback that can stop the copy.
 */
package com.zenvaria.hotsongs;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Utils {
    /**
     * applyDimension multiplies by the display density, and the cast truncates. For example, 101
     * dp at density 2.75 is 277.75, giving 277 px.
     */
    static int dip2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, context.getResources().getDisplayMetrics());
    }

    static InputStream getAssetsFile(Activity activity, String file) throws IOException {
        return activity.getAssets().open(file);
    }

    /**
     * Follows 301 and 302 answers by opening the URL in the Location header and recursing until
     * another status arrives. Reading the response code at each step is what sends that request.
     */
    static URLConnection reload(URLConnection urlConnection) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) urlConnection;
        int status = conn.getResponseCode();
// if there is a redirection
        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_MOVED_PERM){

// read next url
            String newUrl = conn.getHeaderField("location");

// open a new URLConnection
            urlConnection = new URL(newUrl).openConnection();
            return reload(urlConnection);
        } else {
            return urlConnection;
        }
    }

    static String loadRemoteFile(Context context, Uri remotePath, DownloadingCallback callback) {
        try {
            String cacheFile = getCacheName(context, remotePath.getLastPathSegment());
            URL url = new URL(remotePath.toString());
            HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
            // Asking for the body unencoded lets getContentLength report the same byte count that
            // the copy loop reads.
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            httpConnection.connect();
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                // read next url
                httpConnection = (HttpURLConnection)reload(httpConnection);
                responseCode = httpConnection.getResponseCode();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = httpConnection.getInputStream();
                FileOutputStream fos = new FileOutputStream(cacheFile);
                int length = 0;
                byte[] buffer = new byte[4096];

                long current = 0;
                // getContentLength returns -1 when the server sends no length.
                long total = httpConnection.getContentLength();
                if (callback != null) {
                    callback.updateProgress(current, total);
                }
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                    current += length;
                    if (callback != null) {
                        // A false return stops the copy, but the partial file's path is still
                        // returned, so the caller must tell a cancel from a finish itself.
                        if (!callback.updateProgress(current, total)) {
                            break;
                        }
                    }
                }
                fos.close();
                is.close();
                return cacheFile;
            }
        } catch (Exception e) {
            Log.d("xxoo", "fails to download:" + remotePath);
        }
        // Null covers any status other than 200 after redirects, and any exception, including a
        // failed write.
        return null;
    }

    /**
     * Joins the external cache directory and the name with exactly one slash: "/x/cache" and
     * "a.mp4" give "/x/cache/a.mp4".
     */
    public static String getCacheName(Context context, String file) {
        String path = context.getExternalCacheDir().getPath();
        if (!path.endsWith("/")) {
            path += "/";
        }
        path = path + file;
        return path;
    }
}
