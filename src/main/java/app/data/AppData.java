package app.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import xc.a0_2;
import xc.c0_2;
import xc.y_2;

public class AppData {
    public static Context appContext;

    /**
     * Throws NullPointerException while appContext is still null. Every network call runs this
     * check first.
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
        public File file;

        public Fetcher(String url) {
            this.url = url;
        }

        /**
         * Returns code -3 with no network, -4 when the body does not parse as JSON, -2 for any
         * other exception, and 0 with the parsed object on success.
         */
        public ApiResult fetchJson() {
            AppData.checkInitialized();
            if (!AppVersionUtils.isNetworkAvailable(AppData.appContext))
                return ApiResult.fromCode(-3);
            try {
                System.currentTimeMillis();

                y_2 request = HttpClientHolder.getInstance().buildRequest(url, null);
                a0_2 response = HttpClientHolder.getInstance().execute(request);
                c0_2 body = response.B;

                // On this path the result carries the response's y value and the url instead of a
                // body.
                if (!response.d() || body == null) {
                    response.close();

                    return new ApiResult(response.y, null, url);
                }

                String responseBody = body.w();
                response.close();

                JSONObject jsonObject = new JSONObject(responseBody);
                ApiResult result = new ApiResult(0, null, jsonObject);

                return result;
            } catch (JSONException e) {
                return new ApiResult(-4, e.getLocalizedMessage(), url);
            } catch (Exception e) {
                return new ApiResult(-2, e.getLocalizedMessage(), url);
            }
        }

        public ApiResult download(File destination) {
            // Stored before any check, so file is set even when the call returns early with an
            // error.
            this.file = destination;

            AppData.checkInitialized();
            if (!AppVersionUtils.isNetworkAvailable(AppData.appContext))
                return ApiResult.fromCode(-3);
            try {
                System.currentTimeMillis();

                y_2 request = HttpClientHolder.getInstance().buildRequest(url, null);
                a0_2 response = HttpClientHolder.getInstance().execute(request);
                c0_2 body = response.B;

                if (!response.d() || body == null) {
                    response.close();
                    return new ApiResult(response.y, null, url);
                }

                InputStream inputStream = body.m().o0();
                OutputStream localOutputStream = new FileOutputStream(file);
                // Copies in 65536-byte (64 KiB) chunks until read returns -1.
                byte[] arrayOfByte = new byte[65536];

                for (int read = inputStream.read(arrayOfByte); read != -1; read = inputStream.read(arrayOfByte))
                    localOutputStream.write(arrayOfByte, 0, read);
                localOutputStream.flush();
                localOutputStream.close();
                response.close();

                // Success carries only code 0. The data is in the destination file.
                return ApiResult.fromCode(0);
            } catch (Exception e) {
                return new ApiResult(-2, e.getLocalizedMessage(), url);
            }
        }
    }
}
