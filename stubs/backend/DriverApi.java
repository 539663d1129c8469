/*
 * Stand-in for the driver back-end's location upload and AMap's reverse-geocoding REST API, as
 * endpoints of the back-end stand-in (BackEnd). An upload is kept (BackEnd keeps every request) and
 * answered as accepted; a reverse geocode answers with the nearest of a few places it holds.
 */
package backend;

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
                request -> BackEnd.Reply.json("{\"code\":200,\"msg\":\"success\",\"data\":true}"));
        backEnd.route("/v3/geocode/regeo", request -> {
            double lng = 0, lat = 0;
            for (String pair : String.valueOf(request.query).split("&")) {
                if (pair.startsWith("location=")) {
                    String[] lngLat = java.net.URLDecoder.decode(pair.substring(9), "UTF-8").split(",");
                    lng = Double.parseDouble(lngLat[0]);
                    lat = Double.parseDouble(lngLat[1]);
                }
            }
            Object[] nearest = PLACES[0];
            for (Object[] place : PLACES) {
                if (distance(place, lng, lat) < distance(nearest, lng, lat)) nearest = place;
            }
            return BackEnd.Reply.json("{\"status\":\"1\",\"info\":\"OK\",\"regeocode\":{\"formatted_address\":\"" + nearest[0]
                    + "\",\"addressComponent\":{\"city\":\"" + nearest[1] + "\",\"adcode\":\"" + nearest[2] + "\"}}}");
        });
    }

    private static double distance(Object[] place, double lng, double lat) {
        double dx = (double) place[3] - lng, dy = (double) place[4] - lat;
        return dx * dx + dy * dy;
    }
}
