// Stand-in for the app's HTTP backend (the ".../plugins/ams/" API): reads one request's parameters and uploaded file.
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters of one request, as the app's callers send them: the query string (GET, and the
 * "method" of every call), a form body (Volley's and HttpClient's POSTs) or a multipart body (the
 * uploads: the file part, named "file", and any text parts). Query parameters win over body ones
 * of the same name; the multipart text parts of HttpHelper.post are URL-encoded copies of its
 * query parameters.
 */
class HttpForm {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    final Map<String, String> params = new LinkedHashMap<String, String>();
    /** The uploaded file's bytes, or null when the request carries none. */
    byte[] file;

    static HttpForm read(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm();
        form.parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            String lower = type.toLowerCase();
            if (lower.startsWith("multipart/form-data")) {
                int at = lower.indexOf("boundary=");
                if (at >= 0) {
                    form.parseMultipart(body, type.substring(at + "boundary=".length()).replace("\"", "").trim());
                }
            } else if (lower.startsWith("application/x-www-form-urlencoded")) {
                form.parseQuery(new String(body, UTF8));
            }
        }
        return form;
    }

    String get(String name) {
        return params.get(name);
    }

    String get(String name, String fallback) {
        String value = params.get(name);
        return value == null ? fallback : value;
    }

    private void parseQuery(String query) {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    /** Parts are cut at the boundary lines; each part's headers end at the first blank line. */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(UTF8);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break; // the closing boundary
            }
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), partStart);
            if (headersEnd >= 0 && headersEnd < next) {
                // The part's headers are read as Latin-1 so that any bytes of a UTF-8 file name
                // inside the filename quotes don't break the parse.
                String headers = new String(body, partStart, headersEnd - partStart, Charset.forName("ISO-8859-1"));
                int contentStart = headersEnd + 4;
                int contentEnd = next - 2; // the CRLF before the boundary line
                if (contentEnd < contentStart) {
                    contentEnd = contentStart;
                }
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                Matcher name = NAME.matcher(headers);
                String partName = name.find() ? name.group(1) : "";
                if (headers.contains("filename=")) {
                    if (file == null || "file".equals(partName)) {
                        file = content;
                    }
                } else if (!params.containsKey(partName)) {
                    params.put(partName, new String(content, UTF8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // The old callers append some values unencoded; such a value is taken as it is.
            return text;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
