/*
 * Stand-in for the driver back-end's location upload and AMap's reverse-geocoding REST API, as
 * endpoints of the back-end stand-in (BackEnd). An upload with a staffNo and a non-empty locations
 * list is accepted (data true; BackEnd keeps every request), any other is refused (data false). A
 * reverse geocode of a valid "lng,lat" answers with the nearest of a few places it holds; without
 * one it answers a failure status.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class DriverApi {
    /** name, city, adcode, longitude, latitude */
    private static final Object[][] PLACES = {
            {"上海市浦东新区世纪大道100号", "上海市", "310115", 121.5065, 31.2352},
            {"北京市东城区东长安街1号", "北京市", "110101", 116.4109, 39.9091},
            {"广东省广州市天河区天河路208号", "广州市", "440106", 113.3245, 23.1327},
            {"广东省深圳市福田区深南大道6008号", "深圳市", "440304", 114.0579, 22.5431},
            {"浙江省杭州市西湖区文三路90号", "杭州市", "330106", 120.1430, 30.2770},
    };

    private DriverApi() {
    }

    public static void install(BackEnd backEnd) {
        backEnd.route("/jmstmsdriverappweb/driverLocation/uploadLocation",
                request -> BackEnd.Reply.json(acceptsUpload(request.text())
                        ? "{\"code\":200,\"msg\":\"success\",\"data\":true}"
                        : "{\"code\":400,\"msg\":\"staffNo and locations are required\",\"data\":false}"));
        backEnd.route("/v3/geocode/regeo", request -> {
            double lng = Double.NaN, lat = Double.NaN;
            for (String pair : String.valueOf(request.query).split("&")) {
                if (pair.startsWith("location=")) {
                    String[] lngLat = java.net.URLDecoder.decode(pair.substring(9), "UTF-8").split(",", -1);
                    try {
                        lng = lngLat.length == 2 ? Double.parseDouble(lngLat[0]) : Double.NaN;
                        lat = lngLat.length == 2 ? Double.parseDouble(lngLat[1]) : Double.NaN;
                    } catch (NumberFormatException e) {
                        lat = Double.NaN; // not a number: no valid location
                    }
                }
            }
            if (!(Math.abs(lng) <= 180 && Math.abs(lat) <= 90)) {
                return BackEnd.Reply.json("{\"status\":\"0\",\"info\":\"INVALID_PARAMS\"}");
            }
            Object[] nearest = PLACES[0];
            for (Object[] place : PLACES) {
                if (distance(place, lng, lat) < distance(nearest, lng, lat)) nearest = place;
            }
            return BackEnd.Reply.json("{\"status\":\"1\",\"info\":\"OK\",\"regeocode\":{\"formatted_address\":\"" + nearest[0]
                    + "\",\"addressComponent\":{\"city\":\"" + nearest[1] + "\",\"adcode\":\"" + nearest[2] + "\"}}}");
        });
    }

    private static boolean acceptsUpload(String body) {
        try {
            JsonObject upload = JsonParser.parseString(body).getAsJsonObject();
            JsonElement staffNo = upload.get("staffNo"), locations = upload.get("locations");
            return staffNo != null && staffNo.isJsonPrimitive() && !staffNo.getAsString().isEmpty()
                    && locations != null && locations.isJsonArray() && locations.getAsJsonArray().size() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static double distance(Object[] place, double lng, double lat) {
        double dx = (double) place[3] - lng, dy = (double) place[4] - lat;
        return dx * dx + dy * dy;
    }
}
