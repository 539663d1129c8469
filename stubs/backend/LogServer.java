/*
 * Stand-in for the log server's upload endpoint (part of the back-end stand-in, see BackEnd).
 * POST log/upload takes a multipart form (the public fields and one or more "file" parts, as
 * LogUploadEngine sends them), keeps each file as <data folder>/logs/<file name> and its fields as
 * <file name>.fields, and answers {"code":200,"msg":"success","data":[names]}.
 */
package backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LogServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private LogServer() {
    }

    static void install(BackEnd backEnd) {
        backEnd.route("/log/upload", request -> upload(backEnd, request));
    }

    private static BackEnd.Reply upload(BackEnd backEnd, BackEnd.Request request) throws IOException {
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(request.method) || at < 0) {
            return BackEnd.Reply.json("{\"code\":400,\"msg\":\"multipart POST expected\"}");
        }
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body = request.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;  // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, partStart, headEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);  // minus the CRLF before the delimiter
            Matcher file = FILENAME.matcher(head);
            Matcher name = NAME.matcher(head);
            if (file.find()) {
                files.put(new File(file.group(1)).getName(), content);
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (files.isEmpty()) return BackEnd.Reply.json("{\"code\":400,\"msg\":\"no file\"}");
        File folder = new File(backEnd.dir(), "logs");
        folder.mkdirs();
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            write(new File(folder, e.getKey()), e.getValue());
            StringBuilder text = new StringBuilder();
            fields.forEach((k, v) -> text.append(k).append('=').append(v).append('\n'));
            write(new File(folder, e.getKey() + ".fields"), text.toString().getBytes(StandardCharsets.UTF_8));
            names.add("\"" + e.getKey().replace("\"", "") + "\"");
        }
        return BackEnd.Reply.json("{\"code\":200,\"msg\":\"success\",\"data\":" + names + "}");
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
