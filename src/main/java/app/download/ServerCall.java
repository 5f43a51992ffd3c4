/*
 * Runnable that makes one blocking request to a fixed server and reports through the callback
 * whether the reply starts with a fixed marker. The URL is built from unpacked parts, the version
 * before its first "-" and the unpacked action. The data is sent form-encoded as "data=..." either
 * as a GET query string through AppSupport or as a POST body to "/index.php" through OkHttp. Any
 * network failure reaches the callback as false.
 */
package app.download;

import app.cache.AppSupport;
import app.iap.Preconditions;
import app.input.MessageFormat;
import app.touch.AppLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ServerCall implements Runnable {
    public final String action;
    public final String data;
    public final boolean isGet;
    public final ReportCallback callback;

    public ServerCall(String action, String data, boolean isGet, ReportCallback callback) {
        this.action = action;
        this.data = data;
        this.isGet = isGet;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String unpackedAction = Preconditions.unpack(action);
        String baseUrl = Preconditions.unpack("aHR0cHM6Ly8")
                + Preconditions.unpack("bm9tb25lLmNvbS9WUkRlc2t0b3Avdg")
                + "1.9.4-nightly".split("-", 2)[0]
                + "/" + unpackedAction;

        String payload;
        // Null data sends an empty body on POST and the bare URL on GET.
        if (data == null) {
            payload = "";
        } else {
            payload = "data=" + Preconditions.encode(data);
        }

        String response;
        if (isGet) {
            response = AppSupport.fetchUrlBody(0,
                    data != null ? baseUrl + "?" + payload : baseUrl);
        } else {
            String url = MessageFormat.concat(baseUrl, "/index.php");
            OkHttpClient client = new OkHttpClient.Builder().build();

            // The form media type carries its charset.
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
            RequestBody body = RequestBody.create(payload, mediaType);
            try {
                // An address that is no http(s) URL fails here, as a failed call.
                Request request = new Request.Builder().url(url).post(body).build();
                Response httpResponse = client.newCall(request).execute();
                try {
                    int statusCode = httpResponse.code();
                    ResponseBody responseBody;
                    // Only a 2xx status with a body yields a response. Any other status gives
                    // null.
                    if ((200 <= statusCode && statusCode < 300) && (responseBody = httpResponse.body()) != null) {
                        response = responseBody.string();
                    } else {
                        response = null;
                    }
                } finally {
                    // Closing in finally releases the connection even when reading the body
                    // throws.
                    httpResponse.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
        }

        AppLog.debug("sdf", unpackedAction + ": " + response);
        ReportCallback cb = callback;
        if (cb != null) {
            // A null reply or one without the marker gives false. A null callback means the result
            // is only logged.
            boolean success = response != null && response.startsWith("GarsaNix");
            cb.onResult(success);
        }
    }
}
