/*
 * Stand-in for the console server's API (versions, agreements, intervene switches, ads,
 * announcements, start page, documents, feedback) that TerminalConsoleService calls. Each reply is
 * computed from the request and from the JSON files in <data dir>/console/ that a test or run puts
 * there (a missing file is an empty list):
 *   versions.json       [{applicationCode, versionCode, updateStrategy:{code,name}, downloadLink,
 *                         updatePresentation, grayCodes?:[..]}]  (downloadLink relative = a file below)
 *   consultatives.json  [{productCode, consultativeCode, consultativeName, presentationUrl, version, id, updateTime}]
 *   intervene.json      [{applicationCode, interveneVersion, interveneCode, interveneName, status}]
 *   ads.json, announcements.json, startpages.json, documents.json  (lists keyed by the request's codes)
 *   files/              APKs and pages, served at console/files/<name> (with Range, for resumed downloads)
 * What it is sent is kept: agreement records in console/records.json, feedback in
 * console/feedback.json (one JSON object a line). Replies use the envelope
 * {"code":200,"msg":"success","success":true,"data":...}; a request without the code it needs gets
 * code 400, success false.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsoleApi {
    /** Where the served files are, below the stand-in's URL. */
    private static final String FILES = "console/files/";

    private final BackEnd backEnd;
    private final File dir;

    private ConsoleApi(BackEnd backEnd) {
        this.backEnd = backEnd;
        this.dir = new File(backEnd.dir(), "console");
    }

    /**
     * BackEnd picks the longest matching prefix, so the files route does not clash with these API
     * paths. batchQueryConsultativeInfo and queryConsultativeLatest share one handler and give the
     * same reply.
     */
    public static void install(BackEnd backEnd) {
        ConsoleApi api = new ConsoleApi(backEnd);
        backEnd.route("/versionManagement/versionCheck", r -> api.json(r, api::versionCheck));
        backEnd.route("/versionManagement/getNewestVersion", r -> api.json(r, api::newestVersion));
        backEnd.route("/versionManagement/versionHistory", r -> api.json(r, api::versionHistory));
        backEnd.route("/consultativeManagement/queryConsultativeByCode", r -> api.json(r, api::consultativeByCode));
        backEnd.route("/consultativeManagement/batchQueryConsultativeInfo", r -> api.json(r, api::consultativesOfCodes));
        backEnd.route("/consultativeManagement/queryConsultativeLatest", r -> api.json(r, api::consultativesOfCodes));
        backEnd.route("/consultativeManagement/queryConsultativeByProductCode", r -> api.json(r, api::consultativesOfProduct));
        backEnd.route("/consultativeManagement/saveConsultativeOperationRecord", r -> api.json(r, api::saveRecords));
        backEnd.route("/interveneManagement/queryInterveneConfigList", r -> api.json(r, api::intervene));
        backEnd.route("/advertisingManagement/getAdvertisingByCode", r -> api.json(r, api::ads));
        backEnd.route("/announcementManagement/getAnnouncementInfoByCode", r -> api.json(r, api::announcements));
        backEnd.route("/startPageManagement/getStartPageInfo", r -> api.json(r, api::startPage));
        backEnd.route("/problemFeedback/saveProblemFeedback", r -> api.json(r, api::saveFeedback));
        backEnd.route("/documentManagement/queryDocumentList", r -> api.json(r, api::documentList));
        backEnd.route("/documentManagement/queryDocumentDetail", r -> api.json(r, api::documentDetail));
        // The route is "/console/files/", one character longer than FILES, which is why file()
        // strips FILES.length() + 1 characters from the path.
        backEnd.route("/" + FILES, api::file);
    }

    /**
     * The returned element becomes the envelope's data, with null sent as JSON null. Throwing
     * BadRequest turns the reply into code 400.
     */
    private interface Handler {
        JsonElement reply(JsonObject body) throws IOException;
    }

    /** A request that lacks what it needs. */
    private static final class BadRequest extends RuntimeException {
        BadRequest(String msg) {
            super(msg);
        }
    }

    /**
     * An empty body, or JSON that is not an object, reaches the handler as an empty object, so its
     * need() calls report what is missing as 400. Malformed JSON throws a Gson parse exception, a
     * RuntimeException not caught here, which BackEnd.serve answers with HTTP 500. A 400 envelope
     * still goes out with HTTP status 200.
     */
    private BackEnd.Reply json(BackEnd.Request request, Handler handler) throws IOException {
        JsonObject out = new JsonObject();
        try {
            JsonElement parsed = request.body.length == 0 ? new JsonObject() : JsonParser.parseString(request.text());
            JsonElement data = handler.reply(parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
            out.addProperty("code", 200);
            out.addProperty("msg", "success");
            out.addProperty("success", true);
            out.add("data", data == null ? JsonNull.INSTANCE : data);
        } catch (BadRequest e) {
            out.addProperty("code", 400);
            out.addProperty("msg", e.getMessage());
            out.addProperty("success", false);
        }
        return BackEnd.Reply.json(new Gson().toJson(out));
    }

    // ---- versions

    private JsonElement versionCheck(JsonObject body) throws IOException {
        // Finds the highest version of the app that the caller may see and that is newer than
        // versionCode; without versionCode every visible version counts. Example: current "V1.9.2"
        // with entries V1.9.2 and V1.10.0 skips V1.9.2 (the compare gives 0) and returns V1.10.0.
        // The reply is null data when nothing is newer.
        String app = need(body, "applicationCode");
        String current = str(body, "versionCode");
        // The request's grayCoded is a comma-separated list, matched against each entry's
        // grayCodes by grayMatches.
        String gray = str(body, "grayCoded");
        JsonObject best = null;
        for (JsonObject v : list("versions.json")) {
            if (!app.equals(str(v, "applicationCode")) || !grayMatches(v, gray)) continue;
            if (current != null && compareVersions(str(v, "versionCode"), current) <= 0) continue;
            if (best == null || compareVersions(str(v, "versionCode"), str(best, "versionCode")) > 0) best = v;
        }
        return best == null ? null : version(best);
    }

    /**
     * Gray codes are not checked here, so a version that versionCheck would hide can still be the
     * newest. On a tie the earlier entry in the file is kept, since only a strictly greater
     * version replaces best.
     */
    private JsonElement newestVersion(JsonObject body) throws IOException {
        String app = need(body, "applicationCode");
        JsonObject best = null;
        for (JsonObject v : list("versions.json")) {
            if (!app.equals(str(v, "applicationCode"))) continue;
            if (best == null || compareVersions(str(v, "versionCode"), str(best, "versionCode")) > 0) best = v;
        }
        return best == null ? null : version(best);
    }

    private JsonElement versionHistory(JsonObject body) throws IOException {
        String app = need(body, "applicationCode");
        String strategy = str(body, "updateStrategy");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject v : list("versions.json")) {
            if (!app.equals(str(v, "applicationCode"))) continue;
            // An entry without an updateStrategy object gives null from str, so under a strategy
            // filter it is dropped.
            if (strategy != null && !strategy.equals(str(v.getAsJsonObject("updateStrategy"), "code"))) continue;
            all.add(v);
        }
        // Sorted newest first, because b is compared with a.
        all.sort((a, b) -> compareVersions(str(b, "versionCode"), str(a, "versionCode")));
        int current = body.has("current") ? body.get("current").getAsInt() : 1;
        int size = body.has("size") ? body.get("size").getAsInt() : 10;
        JsonArray records = new JsonArray();
        // Pages count from 1. Example: with 25 matches and size 10, current 2 gives indexes 10 to
        // 19 and current 3 gives 20 to 24. A page past the end, current 0 or below, or size 0
        // gives no records, while total still counts all matches.
        for (int i = Math.max(0, (current - 1) * size); i < Math.min(all.size(), current * size); i++) {
            records.add(version(all.get(i)));
        }
        JsonObject page = new JsonObject();
        page.add("records", records);
        page.addProperty("total", all.size());
        page.addProperty("current", current);
        page.addProperty("size", size);
        return page;
    }

    /** The version as replied: grayCodes left out, a relative downloadLink made a URL of this stand-in. */
    private JsonObject version(JsonObject v) {
        // Works on a copy so the removals and the rewritten link never touch the parsed entry.
        JsonObject out = v.deepCopy();
        out.remove("grayCodes");
        String link = str(out, "downloadLink");
        if (link != null && !link.contains(":")) out.addProperty("downloadLink", backEnd.url() + FILES + link);
        return out;
    }

    /**
     * An entry without grayCodes is open to every caller. An entry with grayCodes, even an empty
     * array, only matches a caller whose grayCoded holds one of them after trimming. For example,
     * grayCoded "a, b" matches grayCodes ["b"].
     */
    private static boolean grayMatches(JsonObject v, String grayCoded) {
        if (!v.has("grayCodes")) return true;
        if (grayCoded == null) return false;
        for (JsonElement code : v.getAsJsonArray("grayCodes")) {
            for (String part : grayCoded.split(",")) {
                if (part.trim().equals(code.getAsString())) return true;
            }
        }
        return false;
    }

    /** Compares the numbers in two version names ("V1.10.0" > "V1.9.2"); null is the lowest. */
    static int compareVersions(String a, String b) {
        // Null sorts below any name, and two nulls are equal.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        List<Long> x = numbers(a);
        List<Long> y = numbers(b);
        // A number that one name lacks counts as 0, so "1.2" equals "1.2.0". Everything but digits
        // is ignored, so "V1.2" equals "1.2", and 10 > 9 makes "1.10" newer than "1.9".
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            long p = i < x.size() ? x.get(i) : 0;
            long q = i < y.size() ? y.get(i) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static List<Long> numbers(String s) {
        List<Long> out = new ArrayList<>();
        // A run of digits too long for a long makes parseLong throw NumberFormatException, which
        // BackEnd answers with a 500.
        Matcher m = Pattern.compile("\\d+").matcher(s);
        while (m.find()) out.add(Long.parseLong(m.group()));
        return out;
    }

    // ---- agreements

    private JsonElement consultativeByCode(JsonObject body) throws IOException {
        // The first entry matching both codes is returned; none gives null data.
        String product = need(body, "productCode");
        String code = need(body, "consultativeCode");
        for (JsonObject c : list("consultatives.json")) {
            if (product.equals(str(c, "productCode")) && code.equals(str(c, "consultativeCode"))) return page(c);
        }
        return null;
    }

    private JsonElement consultativesOfCodes(JsonObject body) throws IOException {
        String product = need(body, "productCode");
        // Without consultativeCodeList nothing matches and the reply is an empty list. Codes are
        // compared as JSON values, so a number 5 in the list does not match a string "5" in the
        // file. The output follows file order, not the order of the codes asked for.
        JsonArray codes = body.has("consultativeCodeList") ? body.getAsJsonArray("consultativeCodeList") : new JsonArray();
        JsonArray out = new JsonArray();
        for (JsonObject c : list("consultatives.json")) {
            if (product.equals(str(c, "productCode")) && codes.contains(c.get("consultativeCode"))) out.add(page(c));
        }
        return out;
    }

    private JsonElement consultativesOfProduct(JsonObject body) throws IOException {
        String product = need(body, "productCode");
        JsonArray out = new JsonArray();
        for (JsonObject c : list("consultatives.json")) {
            if (product.equals(str(c, "productCode"))) out.add(page(c));
        }
        return out;
    }

    /** The agreement as replied: a relative presentationUrl made a URL of this stand-in. */
    private JsonObject page(JsonObject c) {
        JsonObject out = c.deepCopy();
        String url = str(out, "presentationUrl");
        // Applies the same no-colon rule as version() to the agreement page.
        if (url != null && !url.contains(":")) out.addProperty("presentationUrl", backEnd.url() + FILES + url);
        return out;
    }

    private JsonElement saveRecords(JsonObject body) throws IOException {
        String product = need(body, "productCode");
        // An empty list is accepted and saves nothing.
        if (!body.has("list") || !body.get("list").isJsonArray()) throw new BadRequest("list is required");
        for (JsonElement record : body.getAsJsonArray("list")) {
            JsonObject kept = record.getAsJsonObject().deepCopy();
            // The request's productCode overrides any productCode the record carries. A list
            // element that is not an object throws, and the reply is a 500 after the earlier
            // records were already appended.
            kept.addProperty("productCode", product);
            append("records.json", kept);
        }
        return new com.google.gson.JsonPrimitive(true);
    }

    // ---- intervene switches, ads, announcements, start page, feedback, documents

    private JsonElement intervene(JsonObject body) throws IOException {
        String app = need(body, "applicationCode");
        // Without interveneVersion, asked is -1, so every switch of the app is sent, since a
        // switch without a version counts as 0.
        int asked = body.has("interveneVersion") ? body.get("interveneVersion").getAsInt() : -1;
        JsonArray items = new JsonArray();
        // Reports the highest version among all the app's switches, including those not sent, or
        // -1 when the app has none. Example: switches at 2 and 5 with asked 3 give a list holding
        // only the 5 switch, and interveneVersion 5.
        int version = -1;
        for (JsonObject item : list("intervene.json")) {
            if (!app.equals(str(item, "applicationCode"))) continue;
            int v = item.has("interveneVersion") ? item.get("interveneVersion").getAsInt() : 0;
            version = Math.max(version, v);
            // a caller that already has this version of a switch is not sent it again
            if (v > asked) items.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("interveneVersion", version);
        out.add("list", items);
        return out;
    }

    /**
     * The first ad in file order with the code wins; none gives null data.
     */
    private JsonElement ads(JsonObject body) throws IOException {
        String code = need(body, "advertisingCode");
        for (JsonObject ad : list("ads.json")) {
            if (code.equals(str(ad, "advertisingCode"))) return ad;
        }
        return null;
    }

    private JsonElement announcements(JsonObject body) throws IOException {
        String app = need(body, "applicationCode");
        JsonArray out = new JsonArray();
        for (JsonObject a : list("announcements.json")) {
            if (app.equals(str(a, "applicationCode"))) out.add(a);
        }
        return out;
    }

    private JsonElement startPage(JsonObject body) throws IOException {
        String app = need(body, "applicationCode");
        for (JsonObject p : list("startpages.json")) {
            if (app.equals(str(p, "applicationCode"))) return p;
        }
        return null;
    }

    private JsonElement saveFeedback(JsonObject body) throws IOException {
        // Only these two fields are checked; the whole body is then kept as sent, with any other
        // fields.
        need(body, "applicationCode");
        need(body, "problemTitle");
        append("feedback.json", body);
        return new com.google.gson.JsonPrimitive(true);
    }

    private JsonElement documentList(JsonObject body) throws IOException {
        String product = need(body, "productCode");
        JsonArray out = new JsonArray();
        for (JsonObject d : list("documents.json")) {
            if (!product.equals(str(d, "productCode"))) continue;
            JsonObject item = d.deepCopy();
            // The list leaves out content; documentDetail returns the entry whole.
            item.remove("content");
            out.add(item);
        }
        return out;
    }

    private JsonElement documentDetail(JsonObject body) throws IOException {
        String product = need(body, "productCode");
        String code = need(body, "documentCode");
        for (JsonObject d : list("documents.json")) {
            if (product.equals(str(d, "productCode")) && code.equals(str(d, "documentCode"))) return d;
        }
        return null;
    }

    // ---- files

    private BackEnd.Reply file(BackEnd.Request request) throws IOException {
        // Both paths are made canonical and the file must lie strictly inside files/. A name using
        // .. or a link that leads out, the folder itself and a missing file all get 404.
        File root = new File(dir, "files").getCanonicalFile();
        // For example, the path "/console/files/app.apk" gives "app.apk".
        File file = new File(root, request.path.substring(FILES.length() + 1)).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            return new BackEnd.Reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
        byte[] all = Files.readAllBytes(file.toPath());
        String name = file.getName();
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        // Only the start of a Range header is read: "bytes=N-" and also "bytes=0-99" send
        // everything from N to the end, and an end value is ignored.
        String range = request.header("range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.find()) {
            // Taking the min with the file length keeps the int cast in range for a huge N. A
            // start at or past the end gives an empty 206, which BackEnd sends with no body.
            int from = (int) Math.min(Long.parseLong(m.group(1)), all.length);
            byte[] part = java.util.Arrays.copyOfRange(all, from, all.length);
            return new BackEnd.Reply(206, type, part);
        }
        return new BackEnd.Reply(200, type, all);
    }

    // ---- data files

    private List<JsonObject> list(String name) throws IOException {
        // A missing file gives an empty list. A file whose top level is not an array, or that
        // holds a non-object element, throws, and the request gets a 500.
        File file = new File(dir, name);
        List<JsonObject> out = new ArrayList<>();
        if (!file.isFile()) return out;
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /**
     * synchronized on this ConsoleApi, because BackEnd serves requests on a thread pool; without
     * it, lines from requests saved at the same time could interleave. The file is opened for
     * appending.
     */
    private synchronized void append(String name, JsonObject line) throws IOException {
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name), true)) {
            out.write((new Gson().toJson(line) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * An empty string counts as missing, as does a JSON null.
     */
    private static String need(JsonObject body, String key) {
        String value = str(body, key);
        if (value == null || value.isEmpty()) throw new BadRequest(key + " is required");
        return value;
    }

    /**
     * Returns null for a null object, an absent key or JSON null. A primitive gives its text, so
     * the number 5 becomes "5", and an array or object gives its JSON text.
     */
    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
