/*
 * Stand-in for the app's own web service (the REST service behind TMWebService/KHHttpHandler and
 * TMOkHttpFactory/KHOkHttpClientFactory/TMCouponController) and for the directions service that
 * DirectionsController calls; neither can be had here. It serves only the endpoints the app's jobs
 * call, computing every answer from the request and from the small data file beside it
 * (data.json): positions sorted by distance, header filters, a route between the given points,
 * a fuel code checked against the data. Header names are read under whatever prefix the request
 * uses ("tm-", "pfj-", ...). JDK only.
 *
 * Start: java stubs/server/standin/StandInServer.java [port] [dataFile]   (port 0 = a free port)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StandInServer {

    /** Radius and size of a nearby search (miles, results). */
    static final double NEARBY_RADIUS_MILES = 150;
    static final int NEARBY_LIMIT = 25;
    /** Coupons with a location farther than this from the caller are left out. */
    static final double COUPON_RADIUS_MILES = 300;
    /** Route corridor half-width per degree of routeIncrement (one degree of latitude). */
    static final double MILES_PER_DEGREE = 69.0;
    static final double DEFAULT_ROUTE_INCREMENT = 0.2;
    /** Directions: road length over great-circle length, and a truck's average speed. */
    static final double ROAD_FACTOR = 1.2;
    static final double TRUCK_METERS_PER_SECOND = 55 * 1609.344 / 3600;
    static final double EARTH_RADIUS_MILES = 3958.8;
    static final long DAY = 86_400_000L;

    private final HttpServer http;
    private final ExecutorService executor;
    private final long started = System.currentTimeMillis();
    private final Map<String, List<Map<String, Object>>> data = new HashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private long nextId = 10_000;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = args.length > 1 ? Paths.get(args[1]) : defaultDataFile();
        StandInServer server = start(port, file);
        System.out.println("Stand-in server: " + server.baseUrl());
        System.out.println("Directions URL: " + server.directionsUrl());
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    public static StandInServer start(int port, Path dataFile) throws IOException {
        return new StandInServer(port, dataFile);
    }

    /** The data file named by -Dstandin.data, else data.json beside this source in the checkout. */
    static Path defaultDataFile() {
        String property = System.getProperty("standin.data");
        if (property != null) return Paths.get(property);
        Path inCheckout = Paths.get("stubs", "server", "standin", "data.json");
        return Files.exists(inCheckout) ? inCheckout : Paths.get("data.json");
    }

    @SuppressWarnings("unchecked")
    private StandInServer(int port, Path dataFile) throws IOException {
        Map<String, Object> root = (Map<String, Object>) new JsonReader(Files.readString(dataFile)).value();
        for (Map.Entry<String, Object> e : root.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object o : (List<Object>) e.getValue()) list.add((Map<String, Object>) o);
            data.put(e.getKey(), list);
        }
        for (Map<String, Object> loc : list("locations")) {
            loc.put("_priceTime", started - (long) (num(loc.get("_priceAgeMinutes")) * 60_000));
            if (loc.containsKey("_parkingAgeMinutes")) {
                loc.put("_parkingTime", started - (long) (num(loc.get("_parkingAgeMinutes")) * 60_000));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL the app's setting takes; ends with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The directions URL the app's directions setting takes (query is appended by the caller). */
    public String directionsUrl() {
        return baseUrl() + "maps/api/directions/json";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Count of requests recorded under key, e.g. "TMAnnouncement/501", "TMCoupon/701", "checkin". */
    public int hits(String key) {
        return hits.getOrDefault(key, 0);
    }

    public int announcementHits(long id) { return hits("TMAnnouncement/" + id); }
    public int announcementImpressions(long id) { return hits("TMAnnouncement/" + id + "/impression"); }
    public int couponHits(long id) { return hits("TMCoupon/" + id); }
    public int checkins() { return hits("checkin"); }
    public int goodyearRequests() { return hits("TMGoodyearServiceRequest"); }

    private void count(String key) {
        hits.merge(key, 1, Integer::sum);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Request r = new Request(exchange);
        Reply reply;
        try {
            synchronized (this) {
                reply = route(r);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", ("ERROR " + e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request r) throws IOException {
        String p = r.path;
        String[] s = p.split("/");
        if (p.startsWith("images/")) return image(s[s.length - 1]);
        if (p.startsWith("videos/")) return video(s[s.length - 1]);
        if (p.endsWith("directions/json")) return json(200, directions(r));
        switch (p) {
            case "TMFuelPrice/index.json": return json(200, fuelPrices(r, false));
            case "TMFuelPrice/powerSearch.json": return json(200, fuelPrices(r, true));
            case "TMLocation/index.json": return json(200, plain(search(r, false, false), r));
            case "TMLocation/parking.json": return json(200, plain(search(r, false, true), r));
            case "TMLocation/powerSearch.json": return json(200, plain(search(r, true, false), r));
            case "TMLocation/highways.json": return json(200, highways());
            case "TMLocation/stateProvinces.json": return json(200, stateProvinces());
            case "TMLocation/serviceObjects.json": return json(200, list("services"));
            case "TMChain/index.json": return json(200, list("chains"));
            case "TMAnnouncement/index.json": return json(200, announcements(r));
            case "TMDiscountProgram/me.json": return found(r.program());
            case "TMPartner.json": return found(partnerFor(r));
            case "TMFuelCodeUserForm.json": return fuelCodeForm(r);
            case "TMCoupon/index.json": return json(200, couponIndex(r));
            case "TMTrucker/checkin2": return json(200, checkin(r));
            case "TMTrucker/savingsSetup.json": return found(truckerJson(truckerByCard(r.header("cardNumber"))));
            case "TMCardForm.json": return cardForm(r);
            case "TMDirectoryEntry.json": return json(200, directory(r));
            default: break;
        }
        String id = s.length > 1 ? s[1].replace(".json", "") : "";
        switch (s[0]) {
            case "TMLocation": return s.length == 2 ? location(r, id) : notFound();
            case "TMAnnouncement": return announcementHit(r, id, s.length == 3 && s[2].startsWith("impression"));
            case "TMCoupon": return s.length == 2 ? couponHit(id) : notFound();
            case "TMTrucker": return found(s.length == 2 ? truckerJson(byId("truckers", id)) : null);
            case "TMGoodyearServiceRequest": return s.length == 2 ? goodyear(r, id) : notFound();
            default: return notFound();
        }
    }

    // ------------------------------------------------------------------ locations and prices

    /**
     * Locations for a search. Nearby (and parking): within NEARBY_RADIUS_MILES of the lat/lon
     * headers, nearest first, at most NEARBY_LIMIT; none without a position. Power: the chains,
     * states, highways, services/tmservices and routeGeoLocations headers applied; along a route the
     * order is the order along the route, else nearest first when a position is given, else by id.
     */
    private List<Map<String, Object>> search(Request r, boolean power, boolean parking) {
        double[] origin = r.position();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> loc : list("locations")) {
            if (parking && !bool(loc.get("hasParking"))) continue;
            if (power && !matchesFilters(r, loc)) continue;
            found.add(loc);
        }
        if (!power) {
            if (origin == null) return new ArrayList<>();
            found.removeIf(l -> distanceTo(l, origin) > NEARBY_RADIUS_MILES);
            found.sort(Comparator.comparingDouble(l -> distanceTo(l, origin)));
            return found.size() > NEARBY_LIMIT ? new ArrayList<>(found.subList(0, NEARBY_LIMIT)) : found;
        }
        List<double[]> route = r.route();
        if (route != null) {
            String inc = r.header("routeIncrement");
            double corridor = Math.max(5, (inc == null ? DEFAULT_ROUTE_INCREMENT : Double.parseDouble(inc)) * MILES_PER_DEGREE);
            found.removeIf(l -> routePosition(route, latLng(l))[1] > corridor);
            found.sort(Comparator.comparingDouble(l -> routePosition(route, latLng(l))[0]));
        } else if (origin != null) {
            found.sort(Comparator.comparingDouble(l -> distanceTo(l, origin)));
        } else {
            found.sort(Comparator.comparingDouble(l -> num(l.get("id"))));
        }
        return found;
    }

    private boolean matchesFilters(Request r, Map<String, Object> loc) {
        String chains = r.header("chains");
        if (chains != null && !chains.isBlank()
                && !List.of(chains.trim().split("[ ,]+")).contains(String.valueOf((long) num(loc.get("_chainId"))))) return false;
        String states = r.header("states");
        if (states != null && !states.isBlank()
                && !List.of(states.trim().toUpperCase(Locale.ROOT).split("[ ,]+")).contains(str(loc.get("state")))) return false;
        String highways = r.header("highways");
        if (highways != null && !highways.isBlank()) {
            boolean any = false;
            for (String h : highways.split("\\+")) any |= highwaysOf(loc).contains(h.trim());
            if (!any) return false;
        }
        String serviceIds = r.header("tmservices");
        if (serviceIds != null && !serviceIds.isBlank()) {
            for (String id : serviceIds.trim().split("[ ,]+")) {
                Map<String, Object> svc = byId("services", id);
                if (svc == null || !bool(loc.get(str(svc.get("key"))))) return false;
            }
        }
        String serviceKeys = r.header("services");
        if (serviceKeys != null && !serviceKeys.isBlank()) {
            for (String key : serviceKeys.trim().split("[ ,]+")) if (!bool(loc.get(key))) return false;
        }
        return true;
    }

    private static List<String> highwaysOf(Map<String, Object> loc) {
        List<String> names = new ArrayList<>();
        for (String n : new String[]{"1", "2"}) {
            if (loc.get("xHighwayType" + n) != null) names.add(loc.get("xHighwayType" + n) + " " + loc.get("xHighwayNumber" + n));
        }
        return names;
    }

    /** TMFuelPrice/index and powerSearch: priced for a valid code, plain locations otherwise. */
    private List<Object> fuelPrices(Request r, boolean power) {
        List<Map<String, Object>> locations = search(r, power, false);
        Map<String, Object> program = r.program();
        if (program == null) return plain(locations, r);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> loc : locations) {
            Map<String, Object> price = fuelPrice(loc, program, r);
            if (price != null) out.add(price);
        }
        return out;
    }

    private List<Object> plain(List<Map<String, Object>> locations, Request r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> loc : locations) out.add(locationJson(loc, r.code()));
        return out;
    }

    private boolean inNetwork(Map<String, Object> loc, Map<String, Object> program) {
        Object chainIds = program.get("_chainIds");
        return chainIds == null || ((List<?>) chainIds).stream().anyMatch(c -> num(c) == num(loc.get("_chainId")));
    }

    /** The program's price at a location: cost plus, or retail less, never above retail. */
    private double bestPrice(Map<String, Object> loc, Map<String, Object> program) {
        double retail = num(loc.get("fuelRateForRetail"));
        if (!inNetwork(loc, program)) return retail;
        double best = program.containsKey("amountForCostPlus")
                ? num(loc.get("fuelRateForEstimatedCost")) + num(program.get("amountForCostPlus"))
                : retail - num(program.get("amountForRetailLess"));
        return round3(Math.min(best, retail));
    }

    /** A TMFuelPrice; null for an out-of-network location when the program prices only its network. */
    private Map<String, Object> fuelPrice(Map<String, Object> loc, Map<String, Object> program, Request r) {
        boolean network = inNetwork(loc, program);
        if (!network && !bool(program.get("includePricesForAllLocations"))) return null;
        double best = bestPrice(loc, program);
        return obj("id", (long) (num(program.get("id")) * 100_000 + num(loc.get("id"))), "type", "TMFuelPrice",
                "khEntityName", "TMFuelPrice", "bestPrice", best, "bestPriceLessIFTA", round3(best - ifta(loc)),
                "bestPriceGasoline", loc.get("fuelRateForRetailGasoline"), "bestPriceDEF", loc.get("fuelRateForRetailDEF"),
                "amountForCostPlus", program.getOrDefault("amountForCostPlus", 0.0),
                "amountForRetailLess", program.getOrDefault("amountForRetailLess", 0.0), "isAllLocationsPrice", !network,
                "pathwayLabel", network ? program.get("name") : "Retail",
                "pathwayColorCodeForCells", network ? program.get("colorCodeForCells") : null,
                "timeLastUpdated", iso((long) num(loc.get("_priceTime"))), "discountProgram", program,
                "location", locationJson(loc, r.code()));
    }

    private double ifta(Map<String, Object> loc) {
        for (Map<String, Object> st : list("states")) {
            if (str(st.get("abbreviation")).equals(loc.get("state"))) return num(st.get("iftaTax"));
        }
        return 0;
    }

    /** A location as the app reads it: chain, services, coupons, IFTA price and times filled in. */
    private Map<String, Object> locationJson(Map<String, Object> loc, String code) {
        Map<String, Object> o = new LinkedHashMap<>(loc);
        long id = (long) num(loc.get("id"));
        String priced = iso((long) num(loc.get("_priceTime")));
        o.putAll(obj("type", "TMLocation", "khEntityName", "TMLocation", "chain", byId("chains", str(loc.get("_chainId"))),
                "fuelRateForRetailLessIFTA", round3(num(loc.get("fuelRateForRetail")) - ifta(loc)),
                "timeLastUpdatedForFuelRateForRetail", priced, "timeLastUpdatedForFuelRateForEstimatedCost", priced,
                "timeServicesLastUpdated", iso(started - 3 * DAY),
                "timeParkingStatusUpdated", loc.containsKey("_parkingTime") ? iso((long) num(loc.get("_parkingTime"))) : null));
        List<Object> services = new ArrayList<>();
        for (Map<String, Object> svc : list("services")) {
            if (!bool(loc.get(str(svc.get("key"))))) continue;
            services.add(obj("id", id * 100 + (long) num(svc.get("id")), "type", "TMLocationService", "quantity",
                    "hasParking".equals(svc.get("key")) && loc.containsKey("parkingSpots") ? loc.get("parkingSpots") : 1L, "service", svc));
        }
        List<Object> coupons = new ArrayList<>();
        for (Map<String, Object> c : list("coupons")) {
            if (num(c.getOrDefault("_locationId", -1L)) == id && couponVisible(c, code)) coupons.add(couponJson(c, false, code));
        }
        o.putAll(obj("locationServices", services, "currentCoupons", coupons, "hasCurrentCoupon", !coupons.isEmpty()));
        return o;
    }

    private Reply location(Request r, String id) {
        Map<String, Object> loc = byId("locations", id);
        if (loc == null) return notFound();
        if (r.method.equals("PUT")) {
            Object body = new JsonReader(r.body).value();
            if (!(body instanceof Map)) return ERROR;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
                String key = str(e.getKey());
                if (key.equals("id") || key.startsWith("_")) continue;
                Object v = e.getValue();
                // the app sends parking spots and the retail rate as text
                if (v instanceof String && (key.equals("parkingSpots") || key.startsWith("fuelRate"))) v = Double.valueOf((String) v);
                if (key.equals("parkingSpots") || key.equals("parkingStatus")) {
                    v = (long) num(v);
                    loc.put("_parkingTime", System.currentTimeMillis());
                    loc.put("hasParking", true);
                }
                if (key.startsWith("fuelRate")) loc.put("_priceTime", System.currentTimeMillis());
                loc.put(key, v);
            }
        }
        return json(200, locationJson(loc, r.code()));
    }

    private Map<String, Object> highways() {
        Map<String, TreeSet<String>> us = new LinkedHashMap<>();
        Map<String, String> groups = Map.of("I", "US Interstates", "US", "US Highways", "SR", "US State Highways");
        for (String g : List.of("US Interstates", "US Highways", "US State Highways")) {
            us.put(g, new TreeSet<>(Comparator.comparingInt((String h) -> Integer.parseInt(h.replaceAll("\\D", "0"))).thenComparing(h -> h)));
        }
        for (Map<String, Object> loc : list("locations")) {
            for (String name : highwaysOf(loc)) {
                String group = groups.get(name.substring(0, name.indexOf(' ')));
                if (group != null) us.get(group).add(name);
            }
        }
        Map<String, Object> usOut = new LinkedHashMap<>();
        us.forEach((k, v) -> usOut.put(k, new ArrayList<>(v)));
        return obj("US", usOut, "CA", obj("CA Highways", List.of(), "CA Routes", List.of(), "CA Trans Canadian", List.of(),
                "CA State Highways", List.of()));
    }

    private Map<String, Object> stateProvinces() {
        Map<String, Object> us = new TreeMap<>(), ca = new TreeMap<>();
        for (Map<String, Object> st : list("states")) {
            ("CA".equals(st.get("country")) ? ca : us).put(str(st.get("abbreviation")), st.get("name"));
        }
        return obj("US", us, "CA", ca);
    }

    // ------------------------------------------------------------------ programs, partner, code form

    Map<String, Object> programForCode(String code) {
        if (code == null) return null;
        for (Map<String, Object> p : list("programs")) if (str(p.get("code")).equalsIgnoreCase(code.trim())) return p;
        return null;
    }

    private Map<String, Object> partnerFor(Request r) {
        Map<String, Object> program = r.program();
        if (program != null && program.get("_partnerId") != null) return byId("partners", str(program.get("_partnerId")));
        for (Map<String, Object> p : list("partners")) if (r.prefix.equalsIgnoreCase(str(p.get("_prefix")))) return p;
        return null;
    }

    /** 201 with a new token and the program (and partner) for a valid code, 409 otherwise. */
    private Reply fuelCodeForm(Request r) {
        if (!r.method.equals("POST")) return notFound();
        Map<String, Object> program = r.program();
        if (program == null) return json(409, Map.of("error", "Invalid Code"));
        Object body = r.body.isBlank() ? Map.of() : new JsonReader(r.body).value();
        Map<?, ?> form = body instanceof Map ? (Map<?, ?>) body : Map.of();
        String token = "tok-" + Long.toHexString((str(program.get("code")) + form.get("email") + nextId++).hashCode() & 0xffffffffL);
        tokens.put(token, str(program.get("code")));
        return json(201, obj("token", token, "firstName", form.get("firstName"), "lastName", form.get("lastName"),
                "email", form.get("email"), "discountProgram", program, "partner", partnerFor(r)));
    }

    // ------------------------------------------------------------------ announcements

    private List<Object> announcements(Request r) {
        double[] origin = r.position();
        String code = r.code();
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Map<String, Object> a : list("announcements")) {
            if (a.get("_apps") != null && !((List<?>) a.get("_apps")).contains(r.prefix)) continue;
            if (num(a.get("_expiresInDays")) <= 0) continue;
            if (a.get("_codes") != null && (code == null || !containsIgnoreCase((List<?>) a.get("_codes"), code))) continue;
            if (a.get("_radiusMiles") != null && (origin == null
                    || miles(origin[0], origin[1], num(a.get("_lat")), num(a.get("_lng"))) > num(a.get("_radiusMiles")))) continue;
            shown.add(a);
        }
        shown.sort(Comparator.comparingDouble(a -> num(a.get("_changedDaysAgo"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : shown) out.add(announcementJson(a));
        return out;
    }

    private Map<String, Object> announcementJson(Map<String, Object> a) {
        Map<String, Object> o = new LinkedHashMap<>(a);
        String changed = iso(started - (long) (num(a.get("_changedDaysAgo")) * DAY));
        o.putAll(obj("khEntityName", "TMAnnouncement", "timeChanged", changed, "timeCreated", changed,
                "timeExpires", iso(started + (long) (num(a.get("_expiresInDays")) * DAY))));
        return o;
    }

    private Reply announcementHit(Request r, String id, boolean impression) {
        Map<String, Object> a = byId("announcements", id);
        if (a == null) return notFound();
        String key = "TMAnnouncement/" + id;
        count(impression ? key + "/impression" : key);
        String label = r.headerEnding("analyticslabel");
        if (!impression && label != null) count(key + "/" + label);
        return json(200, announcementJson(a));
    }

    // ------------------------------------------------------------------ coupons

    private boolean couponVisible(Map<String, Object> c, String code) {
        if (num(c.get("_expiresInDays")) <= 0) return false;
        return c.get("_codes") == null || (code != null && containsIgnoreCase((List<?>) c.get("_codes"), code));
    }

    private Map<String, Object> couponJson(Map<String, Object> c, boolean withLocation, String code) {
        Map<String, Object> o = new LinkedHashMap<>(c);
        o.putAll(obj("khEntityName", "TMCoupon", "timeExpires", iso(started + (long) (num(c.get("_expiresInDays")) * DAY)),
                "timeChanged", iso(started - DAY), "timeCreated", iso(started - 2 * DAY), "location",
                withLocation && c.get("_locationId") != null ? locationJson(byId("locations", str(c.get("_locationId"))), code) : null));
        return o;
    }

    /**
     * Coupons for the code (code header, or the code the request's token was issued for): those
     * with a location within COUPON_RADIUS_MILES of lat/lon, nearest first, then, when the
     * IncludeFeed header is true, the location-less feed items.
     */
    private List<Object> couponIndex(Request r) {
        String code = r.code();
        double[] origin = r.position();
        List<Map<String, Object>> near = new ArrayList<>(), feed = new ArrayList<>();
        for (Map<String, Object> c : list("coupons")) {
            if (!couponVisible(c, code)) continue;
            if (c.get("_locationId") == null) {
                feed.add(c);
                continue;
            }
            Map<String, Object> loc = byId("locations", str(c.get("_locationId")));
            if (origin == null || distanceTo(loc, origin) <= COUPON_RADIUS_MILES) near.add(c);
        }
        if (origin != null) near.sort(Comparator.comparingDouble(c -> distanceTo(byId("locations", str(c.get("_locationId"))), origin)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : near) out.add(couponJson(c, true, code));
        if ("true".equalsIgnoreCase(r.headerEnding("includefeed"))) for (Map<String, Object> c : feed) out.add(couponJson(c, true, code));
        return out;
    }

    private Reply couponHit(String id) {
        Map<String, Object> c = byId("coupons", id);
        if (c == null) return notFound();
        count("TMCoupon/" + id);
        return json(200, couponJson(c, true, null));
    }

    // ------------------------------------------------------------------ truckers, cards, directory

    /** A trucker with savings computed from the transactions in the data (retail vs program price). */
    private Map<String, Object> truckerJson(Map<String, Object> t) {
        if (t == null) return null;
        Map<String, Object> o = new LinkedHashMap<>(t);
        Map<String, Object> program = programForCode(str(t.get("_code")));
        double gallons = 0, discounted = 0, dollars = 0, net = 0;
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        List<?> transactions = t.get("_transactions") == null ? List.of() : (List<?>) t.get("_transactions");
        for (Object tx : transactions) {
            List<?> row = (List<?>) tx;
            Map<String, Object> loc = byId("locations", str(row.get(0)));
            double g = num(row.get(1)), retail = num(loc.get("fuelRateForRetail"));
            double best = program == null ? retail : bestPrice(loc, program);
            gallons += g;
            dollars += g * retail;
            net += g * best;
            if (best < retail) discounted += g;
            long when = started - (long) (num(row.get(2)) * DAY);
            first = Math.min(first, when);
            last = Math.max(last, when);
        }
        double perGallon = Math.max(gallons, 1e-9);
        o.putAll(obj("type", "TMTrucker", "token", "trk-" + (long) num(t.get("id")),
                "numberOfFuelTransactions", (long) transactions.size(), "numberOfGallonsDiscounted", round3(discounted),
                "gallons", round3(gallons), "gallonsForTruck", round3(gallons), "gallonsForReefer", 0.0,
                "dollars", round2(dollars), "dollarsForTruck", round2(dollars), "dollarsForReefer", 0.0, "dollarsNet", round2(net),
                "averageDollarsPerGallon", round3(dollars / perGallon), "averageDollarsNetPerGallon", round3(net / perGallon),
                "averageDollarsDiscountPerGallon", round3((dollars - net) / perGallon),
                "timeOfFirstFuelTransaction", transactions.isEmpty() ? null : iso(first),
                "timeOfLastFuelTransaction", transactions.isEmpty() ? null : iso(last)));
        return o;
    }

    private Map<String, Object> truckerByCard(String card) {
        String digits = card == null ? "" : card.replaceAll("\\D", "");
        for (Map<String, Object> t : list("truckers")) {
            if (!digits.isEmpty() && str(t.get("cardNumber")).replaceAll("\\D", "").equals(digits)) return t;
        }
        return null;
    }

    /** Records a check-in at the request's position; answers with the count and the nearest stop. */
    private Map<String, Object> checkin(Request r) {
        count("checkin");
        Map<String, Object> out = obj("numberOfCheckins", (long) checkins(), "timeCreated", iso(System.currentTimeMillis()));
        double[] origin = r.position();
        if (origin != null) {
            list("locations").stream().min(Comparator.comparingDouble(l -> distanceTo(l, origin)))
                    .ifPresent(l -> out.put("location", locationJson(l, r.code())));
        }
        return out;
    }

    /** A card form with a card number of 12-19 digits makes (or finds) the trucker; else ERROR. */
    private Reply cardForm(Request r) {
        if (!r.method.equals("POST")) return notFound();
        Object body = r.body.isBlank() ? null : new JsonReader(r.body).value();
        Map<?, ?> form = body instanceof Map ? (Map<?, ?>) body : Map.of();
        String card = form.get("cardNumber") == null ? "" : str(form.get("cardNumber")).replaceAll("\\D", "");
        if (card.length() < 12 || card.length() > 19) return ERROR;
        Map<String, Object> t = truckerByCard(card);
        if (t != null) return json(200, truckerJson(t));
        long id = nextId++;
        t = obj("id", id, "firstName", form.get("firstName"), "lastName", form.get("lastName"), "phoneNumber", form.get("phoneNumber"),
                "email", form.get("email"), "handle", form.get("email") != null ? form.get("email") : "driver" + id,
                "cardNumber", card, "_code", r.code());
        list("truckers").add(t);
        return json(201, truckerJson(t));
    }

    private List<Object> directory(Request r) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> e : list("directory")) {
            if (e.get("_apps") == null || ((List<?>) e.get("_apps")).contains(r.prefix)) entries.add(e);
        }
        entries.sort(Comparator.comparingDouble((Map<String, Object> e) -> num(e.get("sortOrder"))).thenComparing(e -> str(e.get("name"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : entries) {
            Map<String, Object> o = new LinkedHashMap<>(e);
            o.put("app", r.prefix);
            out.add(o);
        }
        return out;
    }

    private Reply goodyear(Request r, String phone) {
        String digits = URLDecoder.decode(phone, StandardCharsets.UTF_8).replaceAll("\\D", "");
        if (digits.length() < 7) return ERROR;
        count("TMGoodyearServiceRequest");
        double[] origin = r.position();
        return json(201, obj("id", nextId++, "phoneNumber", digits, "timeCreated", iso(System.currentTimeMillis()),
                "latitude", origin == null ? null : origin[0], "longitude", origin == null ? null : origin[1]));
    }

    // ------------------------------------------------------------------ directions

    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    /** A point for "lat,lng" or a city of the data file named in any comma part of the address. */
    private Object[] resolve(String text) {
        // Only "lat,lng" text or a city named in the data file resolves here, whereas the Google
        // Directions API geocodes any address or place; any other origin, destination or waypoint
        // gives null and so a NOT_FOUND answer with no routes.
        Matcher m = LAT_LNG.matcher(text);
        if (m.matches()) {
            double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
            String name = String.format(Locale.ENGLISH, "%.5f,%.5f", lat, lng);
            for (Map<String, Object> c : list("cities")) {
                // A coordinate pair takes the name of a data-file city within 30 miles (the last
                // such city in the list when several are near), else the formatted coordinates,
                // whereas Google puts a reverse-geocoded address in start_address and end_address.
                if (miles(lat, lng, num(c.get("lat")), num(c.get("lng"))) < 30) name = str(c.get("name"));
            }
            return new Object[]{lat, lng, name};
        }
        for (String part : text.toLowerCase(Locale.ROOT).split(",")) {
            for (Map<String, Object> c : list("cities")) {
                String city = str(c.get("name")).toLowerCase(Locale.ROOT).split(",")[0].trim();
                if (city.equals(part.trim())) return new Object[]{num(c.get("lat")), num(c.get("lng")), c.get("name")};
            }
        }
        return null;
    }

    /**
     * Routes from origin through the waypoints to destination: the great-circle path, and with
     * alternatives=true two detours through a point set off to either side of each leg's middle.
     */
    private Map<String, Object> directions(Request r) {
        // No key parameter is checked here, unlike the Google Directions API, which answers
        // REQUEST_DENIED without a valid key; mode, avoid, units and departure_time are not read
        // either, so every route is a driving route given in miles.
        String origin = r.query.get("origin"), destination = r.query.get("destination");
        if (origin == null || destination == null || origin.isBlank() || destination.isBlank()) {
            return obj("status", "INVALID_REQUEST", "routes", List.of());
        }
        List<String> names = new ArrayList<>();
        names.add(origin);
        String waypoints = r.query.get("waypoints");
        // Each "|" part is looked up as a place, so the "optimize:true" prefix and "via:" markers
        // that Google accepts in waypoints match no city and turn the whole answer into NOT_FOUND.
        if (waypoints != null && !waypoints.isBlank()) names.addAll(List.of(waypoints.split("\\|")));
        names.add(destination);
        List<Object[]> points = new ArrayList<>();
        List<Object> geocoded = new ArrayList<>();
        boolean allFound = true;
        for (String n : names) {
            Object[] p = resolve(n);
            allFound &= p != null;
            points.add(p);
            geocoded.add(obj("geocoder_status", p == null ? "ZERO_RESULTS" : "OK",
                    "place_id", p == null ? null : "standin-" + str(p[2]).replaceAll("\\W+", "-"),
                    "types", List.of(p != null && LAT_LNG.matcher(n).matches() ? "street_address" : "locality")));
        }
        List<Object> routes = new ArrayList<>();
        if (allFound) {
            routes.add(routeJson(points, 0));
            // With alternatives=true exactly two more routes are always added, bent to either side
            // by a fixed share of each leg's length, whereas Google returns zero or more
            // alternatives depending on the road network.
            if ("true".equalsIgnoreCase(r.query.get("alternatives"))) {
                routes.add(routeJson(points, 0.12));
                routes.add(routeJson(points, -0.2));
            }
        }
        return obj("status", allFound ? "OK" : "NOT_FOUND", "geocoded_waypoints", geocoded, "routes", routes);
    }

    private Map<String, Object> routeJson(List<Object[]> points, double detour) {
        List<double[]> all = new ArrayList<>();
        List<Object> legs = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = {num(points.get(i)[0]), num(points.get(i)[1])}, b = {num(points.get(i + 1)[0]), num(points.get(i + 1)[1])};
            List<double[]> path = new ArrayList<>();
            // Each leg follows the great circle rather than roads and carries a single step whose
            // instruction only names the next point, whereas Google follows the road network and
            // splits a leg into turn-by-turn steps.
            if (detour == 0) {
                path.addAll(greatCircle(a, b));
            } else {
                // the middle of the leg moved sideways by a share of the leg's length
                double[] mid = {(a[0] + b[0]) / 2 - (b[1] - a[1]) * detour, (a[1] + b[1]) / 2 + (b[0] - a[0]) * detour};
                List<double[]> second = greatCircle(mid, b);
                path.addAll(greatCircle(a, mid));
                path.addAll(second.subList(1, second.size()));
            }
            double meters = 0;
            for (int k = 1; k < path.size(); k++) meters += miles(path.get(k - 1)[0], path.get(k - 1)[1], path.get(k)[0], path.get(k)[1]) * 1609.344;
            // Distance is the sampled great-circle length times ROAD_FACTOR, and time assumes a
            // steady 55 mph with no traffic; e.g. a leg of about 100 great-circle miles gives
            // 193,121 m ("120 mi") and 7,855 s ("2 hours 10 mins").
            meters = Math.round(meters * ROAD_FACTOR);
            long seconds = Math.round(meters / TRUCK_METERS_PER_SECOND);
            Object distance = obj("text", String.format(Locale.ENGLISH, "%,.0f mi", meters / 1609.344), "value", (long) meters);
            // The text always has the "H hours M mins" form, even "0 hours" for a short leg,
            // whereas Google leaves out empty units and uses singular forms such as "1 hour".
            Object duration = obj("text", String.format(Locale.ENGLISH, "%d hours %d mins", seconds / 3600, (seconds % 3600) / 60), "value", seconds);
            Object start = obj("lat", a[0], "lng", a[1]), end = obj("lat", b[0], "lng", b[1]);
            legs.add(obj("distance", distance, "duration", duration, "start_address", points.get(i)[2],
                    "end_address", points.get(i + 1)[2], "start_location", start, "end_location", end,
                    "steps", List.of(obj("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                            "polyline", obj("points", encodePolyline(path)), "travel_mode", "DRIVING",
                            "html_instructions", "Head toward " + points.get(i + 1)[2])), "via_waypoint", List.of()));
            if (!all.isEmpty()) path = path.subList(1, path.size());
            all.addAll(path);
        }
        double n = -90, s = 90, e = -180, w = 180;
        for (double[] p : all) {
            n = Math.max(n, p[0]);
            s = Math.min(s, p[0]);
            e = Math.max(e, p[1]);
            w = Math.min(w, p[1]);
        }
        // The overview polyline is the full joined path, with a point about every 10 miles,
        // whereas Google's overview_polyline is a smoothed approximation of the route.
        return obj("bounds", obj("northeast", obj("lat", n, "lng", e), "southwest", obj("lat", s, "lng", w)),
                "copyrights", "Stand-in data", "legs", legs, "overview_polyline", obj("points", encodePolyline(all)),
                "summary", summary(all) + (detour == 0 ? "" : detour > 0 ? " (north/east detour)" : " (south/west detour)"),
                "warnings", List.of());
    }

    /** The highway most stops within 10 miles of the path sit on, e.g. "I-80"; else "Direct". */
    private String summary(List<double[]> path) {
        // The summary names the highway that the most data-file stops within 10 miles of the path
        // sit on, or "Direct", whereas Google summarizes the route's own main roads.
        Map<String, Integer> votes = new HashMap<>();
        for (Map<String, Object> loc : list("locations")) {
            if (routePosition(path, latLng(loc))[1] <= 10) for (String h : highwaysOf(loc)) votes.merge(h, 1, Integer::sum);
        }
        return votes.entrySet().stream().max(Map.Entry.comparingByValue()).map(v -> v.getKey().replace(' ', '-')).orElse("Direct");
    }

    /** Points along the great circle from a to b, about every 10 miles (at least the two ends). */
    static List<double[]> greatCircle(double[] a, double[] b) {
        double d = miles(a[0], a[1], b[0], b[1]);
        int n = Math.max(1, (int) Math.ceil(d / 10));
        double la1 = Math.toRadians(a[0]), lo1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[0]), lo2 = Math.toRadians(b[1]);
        double delta = d / EARTH_RADIUS_MILES;
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            if (delta < 1e-9) {
                out.add(new double[]{a[0], a[1]});
                continue;
            }
            double x1 = Math.sin((1 - f) * delta) / Math.sin(delta), x2 = Math.sin(f * delta) / Math.sin(delta);
            double x = x1 * Math.cos(la1) * Math.cos(lo1) + x2 * Math.cos(la2) * Math.cos(lo2);
            double y = x1 * Math.cos(la1) * Math.sin(lo1) + x2 * Math.cos(la2) * Math.sin(lo2);
            double z = x1 * Math.sin(la1) + x2 * Math.sin(la2);
            out.add(new double[]{Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x))});
        }
        return out;
    }

    /** Google's encoded polyline format (5 decimals). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ------------------------------------------------------------------ geometry

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double[] latLng(Map<String, Object> loc) {
        return new double[]{num(loc.get("latitude")), num(loc.get("longitude"))};
    }

    private static double distanceTo(Map<String, Object> loc, double[] p) {
        return miles(p[0], p[1], num(loc.get("latitude")), num(loc.get("longitude")));
    }

    /** {position along the route (segment index + fraction), distance in miles from the route}. */
    static double[] routePosition(List<double[]> route, double[] p) {
        if (route.size() == 1) return new double[]{0, miles(p[0], p[1], route.get(0)[0], route.get(0)[1])};
        double best = Double.MAX_VALUE, at = 0;
        double kx = Math.cos(Math.toRadians(p[0])) * MILES_PER_DEGREE, ky = MILES_PER_DEGREE;
        for (int i = 0; i + 1 < route.size(); i++) {
            double ax = route.get(i)[1] * kx, ay = route.get(i)[0] * ky, bx = route.get(i + 1)[1] * kx, by = route.get(i + 1)[0] * ky;
            double px = p[1] * kx, py = p[0] * ky, dx = bx - ax, dy = by - ay;
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
            double d = Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
            if (d < best) {
                best = d;
                at = i + t;
            }
        }
        return new double[]{at, best};
    }

    // ------------------------------------------------------------------ images

    /** A solid PNG whose colour comes from the file name; banners are wide. */
    private Reply image(String name) throws IOException {
        boolean banner = name.contains("banner");
        BufferedImage img = new BufferedImage(banner ? 320 : 120, banner ? 50 : 120, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(name.hashCode() & 0xffffff);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return new Reply(200, "image/png", bytes.toByteArray());
    }

    /** A coupon video: an MP4 file-type box and a free box holding the name (no frames). */
    private Reply video(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 8 + text.length);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + text.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(text);
        return new Reply(200, "video/mp4", b.array());
    }

    // ------------------------------------------------------------------ plumbing

    private List<Map<String, Object>> list(String name) {
        return data.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private Map<String, Object> byId(String listName, String id) {
        for (Map<String, Object> o : list(listName)) {
            if (id != null && String.valueOf((long) num(o.get("id"))).equals(id.trim())) return o;
        }
        return null;
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private Reply json(int status, Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(value, sb);
        return new Reply(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static final Reply ERROR = new Reply(400, "text/plain", "ERROR".getBytes(StandardCharsets.UTF_8));

    private Reply found(Object value) {
        return value == null ? notFound() : json(200, value);
    }

    private static Reply notFound() {
        return new Reply(404, "application/json; charset=utf-8", new byte[0]);
    }

    /** Writes JSON, leaving out keys that start with "_" (data-only) and making "/images/..." absolute. */
    private void writeJson(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (str(e.getKey()).startsWith("_")) continue;
                if (!first) sb.append(',');
                first = false;
                writeJson(str(e.getKey()), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                writeJson(o, sb);
                sb.append(',');
            }
            if (((List<?>) v).isEmpty()) sb.append(']');
            else sb.setCharAt(sb.length() - 1, ']');
        } else if (v instanceof String) {
            String s = (String) v;
            if (s.startsWith("/images/") || s.startsWith("/videos/")) s = baseUrl() + s.substring(1);
            sb.append('"');
            for (char c : s.toCharArray()) sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
            sb.append('"');
        } else if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) {
            sb.append("null");
        } else {
            sb.append(v);
        }
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String && !((String) o).isBlank()) return Double.parseDouble(((String) o).trim());
        return Double.NaN;
    }

    static String str(Object o) {
        return o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
    }

    static boolean bool(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(o);
    }

    static double round3(double v) { return Math.round(v * 1000) / 1000.0; }
    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    private static boolean containsIgnoreCase(List<?> values, String s) {
        return values.stream().anyMatch(v -> str(v).equalsIgnoreCase(s.trim()));
    }

    private record Reply(int status, String type, byte[] body) { }

    /** One request: path without leading or doubled slashes, query, headers by lower-case name, prefix. */
    private final class Request {
        final String method, path, body, prefix;
        final Map<String, String> query = new HashMap<>(), headers = new HashMap<>();

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // from the request text: URI would read a path starting "//" as a host
            String[] target = ex.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]*", "").split("\\?", 2);
            path = target[0].replaceAll("/+", "/").replaceFirst("^/", "");
            if (target.length > 1) {
                for (String pair : target[1].split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? null : v.get(0)));
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            prefix = findPrefix();
        }

        /** Whatever precedes a known header name: "tm-" in "tm-kha-platform", "pfj-" in "pfj-lat". */
        private String findPrefix() {
            for (String known : List.of("kha-platform", "apikey", "lat", "lon", "code", "token", "nearby", "chains", "states",
                    "highways", "tmservices", "services", "routegeolocations", "cardnumber", "includefeed", "tmappid")) {
                for (String k : headers.keySet()) {
                    if (k.endsWith(known) && !k.endsWith("app-apikey")) return k.substring(0, k.length() - known.length());
                }
            }
            return "tm-";
        }

        /** The value under prefix + name, null when absent or sent as "null". */
        String header(String name) {
            String v = headers.get((prefix + name).toLowerCase(Locale.ROOT));
            return v == null || v.equals("null") ? null : v;
        }

        String headerEnding(String suffix) {
            for (Map.Entry<String, String> e : headers.entrySet()) if (e.getKey().endsWith(suffix)) return e.getValue();
            return null;
        }

        /** The code header, else the code the token header was issued for. */
        String code() {
            String code = header("code");
            if (code != null && !code.isBlank()) return code.trim();
            String token = header("token");
            return token == null ? null : tokens.get(token);
        }

        Map<String, Object> program() {
            return programForCode(code());
        }

        double[] position() {
            Matcher m = LAT_LNG.matcher(header("lat") + "," + header("lon"));
            return m.matches() ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
        }

        /** routeGeoLocations "lat,lon lat,lon ..."; null when the header is absent. */
        List<double[]> route() {
            String v = header("routeGeoLocations");
            if (v == null) return null;
            List<double[]> points = new ArrayList<>();
            for (String p : v.trim().split("\\s+")) {
                Matcher m = LAT_LNG.matcher(p);
                if (m.matches()) points.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
            }
            return points.isEmpty() ? null : points;
        }
    }

    /** A small JSON reader: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                while (true) {
                    while (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',') i++;
                    if (s.charAt(i) == '}' || s.charAt(i) == ']') return s.charAt(i++) == '}' ? m : l;
                    if (c == '[') {
                        l.add(value());
                        continue;
                    }
                    String key = (String) value();
                    while (s.charAt(i) != ':') i++;
                    i++;
                    m.put(key, value());
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') {
                        sb.append(c);
                    } else if ((c = s.charAt(i++)) == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
                    } else {
                        sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                    }
                }
                return sb.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }
    }
}
