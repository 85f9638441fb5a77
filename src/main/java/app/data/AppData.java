/*
 * Downloads from a url either as a parsed JSON object or into a file, reporting each outcome as an
 * ApiResult whose first argument is a status code. That code is 0 on success, the HTTP status when
 * the response is unsuccessful or has no body, -2 for other exceptions and -3 when no network is
 * available. fetchJson also gives -4 when the body is not valid JSON. Both paths first require the
 * shared static appContext to be set, then build and run the request through the shared
 * HttpClientHolder.
 */
package app.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AppData {
    /**
     * Shared by all fetchers; it must be assigned before any fetch, since checkInitialized reads
     * it and the network check uses it.
     */
    public static Context appContext;

    /**
     * Reads appContext under the class lock and throws NullPointerException while it is still
     * null, so a fetch fails at once instead of passing a null context to the network check.
     */
    public static void checkInitialized() {
        boolean isInit;
        synchronized (AppData.class) {
            isInit = (appContext != null);
        }
        if (isInit) return;
        throw new NullPointerException("Data not initialized, make sure to call Data.initApp first!");
    }

    public static class Fetcher {
        public final String url;
        /**
         * Set by download to its destination before any check runs, so it keeps that file even
         * when the download then fails.
         */
        public File file;

        public Fetcher(String url) {
            this.url = url;
        }

        public ApiResult fetchJson() {
            AppData.checkInitialized();
            if (!AppVersionUtils.isNetworkAvailable(AppData.appContext))
                return ApiResult.fromCode(-3);
            try {
                // No extra headers are passed, so only the holder's shared default headers are
                // sent.
                Request request = HttpClientHolder.getInstance().buildRequest(url, null);
                Response response = HttpClientHolder.getInstance().execute(request);
                ResponseBody body = response.body();

                // On this path the result carries the HTTP status and the url instead of a body.
                if (!response.isSuccessful() || body == null) {
                    response.close();

                    return new ApiResult(response.code(), null, url);
                }

                // The whole body is read into memory as a string, so the response can be closed
                // before parsing.
                String responseBody = body.string();
                response.close();

                // A body that is not a JSON object throws JSONException, which yields -4 with the
                // parser's message.
                JSONObject jsonObject = new JSONObject(responseBody);
                return new ApiResult(0, null, jsonObject);
            } catch (JSONException e) {
                return new ApiResult(-4, e.getLocalizedMessage(), url);
            } catch (Exception e) {
                return new ApiResult(-2, e.getLocalizedMessage(), url);
            }
        }

        public ApiResult download(File destination) {
            this.file = destination;

            AppData.checkInitialized();
            if (!AppVersionUtils.isNetworkAvailable(AppData.appContext))
                return ApiResult.fromCode(-3);
            try {
                Request request = HttpClientHolder.getInstance().buildRequest(url, null);
                Response response = HttpClientHolder.getInstance().execute(request);
                ResponseBody body = response.body();

                if (!response.isSuccessful() || body == null) {
                    response.close();
                    return new ApiResult(response.code(), null, url);
                }

                InputStream inputStream = body.byteStream();
                OutputStream localOutputStream = new FileOutputStream(file);
                // Copies in 64 KiB chunks until read returns -1; an empty body still leaves an
                // empty file, since the stream above already created it.
                byte[] arrayOfByte = new byte[65536];

                for (int read = inputStream.read(arrayOfByte); read != -1; read = inputStream.read(arrayOfByte))
                    localOutputStream.write(arrayOfByte, 0, read);
                localOutputStream.flush();
                localOutputStream.close();
                response.close();

                // Success carries only the code; the downloaded bytes are in the destination file.
                return ApiResult.fromCode(0);
            } catch (Exception e) {
                return new ApiResult(-2, e.getLocalizedMessage(), url);
            }
        }
    }
}
