/*
 * Builds GET, form POST and multipart upload requests and runs each one asynchronously on a single
 * shared OkHttpClient, which OkGoUpdateHttpUtil also uses. Each builder skips parameters whose
 * value is null. Every call ends in enqueue. It sends non-2xx statuses to the callback's failure
 * path and hands 2xx responses to the callback for parsing on OkHttp's thread. It then closes the
 * response.
 */
package com.weldalia.maxlinkteacher.common.http;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp网络请求, 所有请求共用一个OkHttpClient, 异步执行
 */
public class OkhttpUtil {
    /**
     * Package-private so OkGoUpdateHttpUtil shares the same connection pool and dispatcher.
     */
    static final OkHttpClient CLIENT = new OkHttpClient();

    /** GET请求, 参数放在url中 */
    public static void okHttpGet(String url, Map<String, String> paramsMap, CallBackUtil<?> callBack) {
        // HttpUrl.parse returns null for a string that is not a valid http or https URL, so url
        // must be absolute.
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        if (paramsMap != null) {
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                if (entry.getValue() != null) {
                    // Keys and values are percent-encoded; e.g. the pair appType/teacher adds
                    // ?appType=teacher to the url.
                    builder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        enqueue(new Request.Builder().url(builder.build()).build(), callBack);
    }

    /** POST表单请求 */
    public static void okHttpPost(String url, Map<String, String> paramsMap, CallBackUtil<?> callBack) {
        FormBody.Builder builder = new FormBody.Builder();
        if (paramsMap != null) {
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                if (entry.getValue() != null) {
                    // FormBody sends application/x-www-form-urlencoded, with names and values
                    // URL-encoded.
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
        }
        enqueue(new Request.Builder().url(url).post(builder.build()).build(), callBack);
    }

    /**
     * 上传多个文件, 都用同一个key
     * @param fileType "image"或"video", 决定文件的媒体类型
     */
    public static void okHttpUploadListFile(String url, Map<String, String> paramsMap, List<File> fileList, String fileKey,
                                            String fileType, CallBackUtil<?> callBack) {
        MultipartBody.Builder builder = multipart(paramsMap);
        // Each file becomes its own part under the same fileKey, with the file's own name as the
        // filename.
        for (File file : fileList) {
            builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(mediaType(fileType), file));
        }
        enqueue(new Request.Builder().url(url).post(builder.build()).build(), callBack);
    }

    /**
     * 上传多个文件, 每个文件用各自的key
     * @param fileType "image"或"video", 决定文件的媒体类型
     */
    public static void okHttpUploadMapFile(String url, Map<String, File> fileMap, String fileType, Map<String, String> paramsMap,
                                           CallBackUtil<?> callBack) {
        MultipartBody.Builder builder = multipart(paramsMap);
        for (Map.Entry<String, File> entry : fileMap.entrySet()) {
            File file = entry.getValue();
            // Map keys become part names, so each file gets a distinct field; the map's iteration
            // order sets the part order.
            builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(mediaType(fileType), file));
        }
        enqueue(new Request.Builder().url(url).post(builder.build()).build(), callBack);
    }

    private static MultipartBody.Builder multipart(Map<String, String> paramsMap) {
        // FORM sets multipart/form-data, the content type used by HTML form uploads.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (paramsMap != null) {
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                if (entry.getValue() != null) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder;
    }

    private static MediaType mediaType(String fileType) {
        if ("image".equals(fileType) || "video".equals(fileType)) {
            return MediaType.parse(fileType + "/*");
        }
        return MediaType.parse("application/octet-stream");
    }

    private static void enqueue(Request request, final CallBackUtil<?> callBack) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.deliverFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Only 2xx codes count as success; e.g. a 404 reaches onFailure as
                    // IOException("HTTP 404").
                    if (response.isSuccessful()) {
                        callBack.deliverResponse(call, response);
                    } else {
                        callBack.deliverFailure(call, new IOException("HTTP " + response.code()));
                    }
                } finally {
                    // deliverResponse parses synchronously before it returns, so the body has been
                    // read before this close, which releases the connection on both branches.
                    response.close();
                }
            }
        });
    }
}
