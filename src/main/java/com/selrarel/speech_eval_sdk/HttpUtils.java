/*
 * Every post builds a Request and enqueues it, so each method returns at once and the caller
 * learns the outcome only through its Callback. The two static clients do not share a dispatcher.
 * Token, licence and log posts go through client, and evaluation file uploads go through
 * audioClient. Form bodies come in two shapes, URL-encoded text or multipart with one file part.
 */
package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous HTTP posts. Evaluation uploads go through a client of their own, so CallCancel()
 * cancels them and leaves token, licence and log calls alone. Callbacks run on OkHttp's threads.
 * Null form or header values are left out, because OkHttp rejects them (deviceId and userId can
 * be null).
 */
public class HttpUtils {

    // 文件部分的类型（日志文件和wav文件都用它）
    public static final MediaType TEXT = MediaType.parse("text/plain");

    /**
     * UTF-8 is named in the media type, so postJson encodes the JSON string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared for the life of the process; one dispatcher and one connection pool serve all posts
     * other than uploads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Kept separate so that dispatcher().cancelAll() on it cannot reach calls made through client.
     */
    private static final OkHttpClient audioClient = new OkHttpClient();

    public static boolean hasInternetPermission(Context context) {
        // checkCallingOrSelfPermission also counts the app's own grant, so a call from inside the
        // app passes when INTERNET has been granted to it.
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Needs an active network that reports itself connected; a network that is still
        // connecting counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void postJson(String url, String json, Map<String, String> headers, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        // header() replaces any earlier value of the same name; a null map adds nothing.
        addHeaders(builder, headers);
        client.newCall(builder.build()).enqueue(callback);
    }

    // 表单文本上传（application/x-www-form-urlencoded）
    public static void postFormText(String url, Map<String, String> form, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Unlike headers, form must be non-null; the map's iteration order is the order in which
        // fields are sent.
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() != null) {
                body.add(e.getKey(), e.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        client.newCall(request).enqueue(callback);
    }

    public static void postFormFile(String url, Map<String, String> form, File file, MediaType type, Callback callback) {
        Request request = new Request.Builder().url(url).post(multipart(form, file, type)).build();
        client.newCall(request).enqueue(callback);
    }

    public static void postFormAudioFile(String url, Map<String, String> form, Map<String, String> headers, File file, MediaType type, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(multipart(form, file, type));
        addHeaders(builder, headers);
        // The only call made on audioClient, so only these uploads can be cancelled through
        // CallCancel.
        audioClient.newCall(builder.build()).enqueue(callback);
    }

    /**
     * Cancels every evaluation upload, whether queued or running. Each one ends in onFailure with
     * an IOException whose text contains "Canceled".
     */
    public static void CallCancel() {
        audioClient.dispatcher().cancelAll();
    }

    // 表单字段 + 一个文件部分，文件字段名为 "file"
    private static MultipartBody multipart(Map<String, String> form, File file, MediaType type) {
        // FORM makes the body multipart/form-data.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() != null) {
                body.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        // The part's filename is file.getName(). The file's bytes are read when OkHttp writes the
        // request, so the file must still exist then.
        body.addFormDataPart("file", file.getName(), RequestBody.create(file, type));
        return body.build();
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getValue() != null) {
                builder.header(e.getKey(), e.getValue());
            }
        }
    }
}
