package app.download;

import java.nio.charset.Charset;

import app.cache.AppSupport;
import app.gms.bridge.MediaTypeParser;
import app.iap.Preconditions;
import app.input.MessageFormat;
import app.touch.AppLog;

public final class ServerCall implements Runnable {
    public final String action;
    public final String data;
    public final boolean isGet;
    public final ServerCallback callback;

    public ServerCall(String action, String data, boolean isGet, ServerCallback callback) {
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
            String url = MessageFormat.appendPath(baseUrl, "/index.php");
            x2.u_2 clientBuilder = new x2.u_2();
            x2.v_2 client = new x2.v_2(clientBuilder);

            // Parse the form media type and make sure it carries a charset.
            x2.t_2 mediaType = null;
            x2.t_2 requestedType = null;
            try {
                requestedType = MediaTypeParser.parse("application/x-www-form-urlencoded; charset=utf-8");
            } catch (IllegalArgumentException e) {
            }
            Charset charset = v2.a_2.a;
            if (requestedType != null) {
                Charset typeCharset = requestedType.a(null);
                if (typeCharset == null) {
                    String withCharset = requestedType + "; charset=utf-8";
                    try {
                        mediaType = MediaTypeParser.parse(withCharset);
                    } catch (IllegalArgumentException e) {
                    }
                } else {
                    mediaType = requestedType;
                    charset = typeCharset;
                }
            } else {
                mediaType = requestedType;
            }
            byte[] bytes = payload.getBytes(charset);
            int length = bytes.length;
            y2.b_2.c(bytes.length, 0, length);
            x2.y_2 body = new x2.y_2(length, 0, mediaType, bytes);
            x2.x_2 requestBuilder = new x2.x_2();
            requestBuilder.e(url);
            requestBuilder.c("POST", body);
            k0.r_2 request = requestBuilder.a();
            try {
                x2.a0_2 httpResponse = new b3.i_2(client, request, false).c();
                try {
                    int statusCode = httpResponse.e;
                    x2.c0_2 responseBody;
                    if ((200 <= statusCode && statusCode < 300) && (responseBody = httpResponse.h) != null) {
                        response = responseBody.z();
                    } else {
                        response = null;
                    }
                } finally {
                    httpResponse.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
        }

        AppLog.debug("sdf", unpackedAction + ": " + response);
        ServerCallback cb = callback;
        if (cb != null) {
            boolean success = response != null && response.startsWith("GarsaNix");
            cb.onResult(success);
        }
    }
}
