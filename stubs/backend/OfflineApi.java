/*
 * Part of the back-end stand-in: the console API's offline-package list
 * (POST applicationManagement/listApplicationVersionByProduct) and the package zips it links to.
 * The packages are files in the data folder: offline/<productCode>/<appId>.zip, each with an
 * optional <appId>.json whose fields replace those of the listed entry (versionCode, updateBrief,
 * updatePresentation, thirtyTwoMd5, updateStrategy, grayScopeParticulars, ...).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

final class OfflineApi {
    private OfflineApi() {
    }

    static void install(BackEnd backEnd) {
        backEnd.route("/applicationManagement/listApplicationVersionByProduct", request -> list(backEnd, request));
        backEnd.route("/offline/", request -> zip(backEnd, request));
    }

    private static BackEnd.Reply list(BackEnd backEnd, BackEnd.Request request) throws IOException {
        String productCode = JsonParser.parseString(request.text()).getAsJsonObject().get("productCode").getAsString();
        JsonArray applications = new JsonArray();
        File[] zips = new File(backEnd.dir(), "offline/" + productCode).listFiles((d, name) -> name.endsWith(".zip"));
        if (zips != null) {
            Arrays.sort(zips);
            for (File zip : zips) {
                String appId = zip.getName().substring(0, zip.getName().length() - 4);
                JsonObject strategy = new JsonObject();
                strategy.addProperty("code", "3");
                strategy.addProperty("id", "3");
                strategy.addProperty("name", "silent");
                JsonObject app = new JsonObject();
                app.addProperty("applicationCode", appId);
                app.addProperty("applicationName", appId);
                app.addProperty("downloadLink", backEnd.url() + "offline/" + productCode + "/" + zip.getName());
                app.addProperty("thirtyTwoMd5", md5(Files.readAllBytes(zip.toPath())));
                app.addProperty("versionCode", "V1.0.0");
                app.addProperty("updateBrief", "false");
                app.add("updateStrategy", strategy);
                File extra = new File(zip.getParentFile(), appId + ".json");
                if (extra.exists()) {
                    String text = new String(Files.readAllBytes(extra.toPath()), StandardCharsets.UTF_8);
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                        app.add(e.getKey(), e.getValue());
                    }
                }
                applications.add(app);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("productCode", productCode);
        data.add("applications", applications);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("msg", "success");
        reply.addProperty("success", true);
        reply.add("data", data);
        return BackEnd.Reply.json(reply.toString());
    }

    private static BackEnd.Reply zip(BackEnd backEnd, BackEnd.Request request) throws IOException {
        File file = new File(backEnd.dir(), request.path.substring(1));
        if (!file.isFile()) {
            return new BackEnd.Reply(404, "text/plain", "no such package".getBytes(StandardCharsets.UTF_8));
        }
        return new BackEnd.Reply(200, "application/zip", Files.readAllBytes(file.toPath()));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
