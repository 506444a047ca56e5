// Stand-in for the maker's net.midario.khtoolbox.webservices.KHHttpHandler (not available): the
// synchronous JSON-over-HTTP calls TMWebService makes, with HttpURLConnection. Members used only.
package net.midario.khtoolbox.webservices;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class KHHttpHandler {
    private static final int TIMEOUT_MILLIS = 30000;

    /** GET; the body of a 2xx answer, else "" (callers parse it and treat "" as no data). */
    public static String getJson(String url, HashMap<String, String> headers) {
        return bodyOr(request("GET", url, null, headers), "");
    }

    /** POST of a JSON body; the answer's body, or "ERROR" when the request failed. */
    public static String postJson(String url, JSONObject json, HashMap<String, String> headers) {
        return bodyOr(request("POST", url, json, headers), "ERROR");
    }

    /** PUT of a JSON body; the answer's body, or "" when the request failed. */
    public static String putJson(String url, JSONObject json, HashMap<String, String> headers) {
        return bodyOr(request("PUT", url, json, headers), "");
    }

    public static void delete(String url, HashMap<String, String> headers) {
        request("DELETE", url, null, headers);
    }

    /**
     * POST of a JSON body. "STATUS" holds the status code as text, "JSON" the body (of an error
     * answer too), "ERROR" the message of a failed request or of a non-2xx status.
     */
    public static HashMap<String, String> postJsonForFullResponse(String url, JSONObject json, HashMap<String, String> headers) {
        return request("POST", url, json, headers);
    }

    private static String bodyOr(HashMap<String, String> response, String failure) {
        return response.get("ERROR") == null && response.get("JSON") != null ? response.get("JSON") : failure;
    }

    private static HashMap<String, String> request(String method, String url, JSONObject json, Map<String, String> headers) {
        HashMap<String, String> response = new HashMap<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // a header without a value (e.g. no stored code) is left out
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (json != null) {
                byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            response.put("STATUS", Integer.toString(status));
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.put("JSON", in == null ? "" : read(in));
            if (status < 200 || status > 299) {
                response.put("ERROR", status + " " + connection.getResponseMessage());
            }
        } catch (IOException | RuntimeException e) {
            response.put("ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
