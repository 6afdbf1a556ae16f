/*
 * Runs an HTTP GET on a new thread for each call and hands the status, body and status message to
 * an OnResponseCallback on the main looper. Each request has its own connection and Handler, so
 * nothing is shared between calls and their callbacks may arrive in any order; type tells them
 * apart.
 */
package com.norlavex.support.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Gets path on a background thread and answers on the main looper. responseResult is the body
     * (the error body for an error status). When no answer arrives at all, responseCode is -1,
     * responseResult is "" and responseMessage holds the exception's message.
     *
     * @param type handed back unchanged in the callback, so one callback can tell its requests apart
     */
    public static void doGet(final int type, final String path, final OnResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode = -1;
                String responseResult = "";
                String responseMessage = "";
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(path).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    responseCode = connection.getResponseCode();
                    responseMessage = connection.getResponseMessage();
                    // HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so
                    // the error stream is read instead; it may be null when there is no body.
                    InputStream inputStream = responseCode >= 400
                            ? connection.getErrorStream() : connection.getInputStream();
                    if (inputStream != null) {
                        responseResult = readText(inputStream);
                    }
                } catch (IOException e) {
                    // A failure after getResponseCode, such as a read timeout, still resets the
                    // code to -1 and drops the body, so a partial answer is never reported.
                    LogUtil.debug("NetUtil -> doGet():" + e);
                    responseCode = -1;
                    responseResult = "";
                    // String.valueOf turns a null exception message into "null".
                    responseMessage = String.valueOf(e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                final int code = responseCode;
                final String result = responseResult;
                final String message = responseMessage;
                // A new Handler is made for each request; the callback runs on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(type, code, result, message);
                    }
                });
            }
        }).start();
    }

    private static String readText(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // Decoding once, after all bytes are read, keeps UTF-8 characters that are split
            // across buffer edges intact.
            return new String(outputStream.toByteArray(), "UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            inputStream.close();
        }
    }

    public interface OnResponseCallback {
        void onResponse(int type, int responseCode, String responseResult, String responseMessage);
    }
}
