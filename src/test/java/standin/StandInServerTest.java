package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server's answers are computed from the request: position, filters, route. */
public class StandInServerTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Object get(String path, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new StandInServer.JsonReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        }
    }

    @Test
    public void nearbyIsSortedByDistanceFromTheGivenPosition() throws IOException {
        List<?> found = (List<?>) get("TMLocation/index.json", "pfj-lat", "39.77", "pfj-lon", "-86.16", "pfj-nearBy", "true");
        assertTrue(found.size() > 2);
        double last = 0;
        for (Object o : found) {
            Map<?, ?> loc = (Map<?, ?>) o;
            double d = StandInServer.miles(39.77, -86.16, StandInServer.num(loc.get("latitude")), StandInServer.num(loc.get("longitude")));
            assertTrue(d >= last && d <= StandInServer.NEARBY_RADIUS_MILES);
            last = d;
        }
    }

    @Test
    public void powerSearchAppliesTheStateFilterAndPricesOnlyForAValidCode() throws IOException {
        List<?> priced = (List<?>) get("/TMFuelPrice/powerSearch.json", "tm-states", "IN", "tm-code", "ROAD100");
        assertTrue(!priced.isEmpty());
        for (Object o : priced) {
            Map<?, ?> price = (Map<?, ?>) o;
            assertEquals("TMFuelPrice", price.get("type"));
            assertEquals("IN", ((Map<?, ?>) price.get("location")).get("state"));
        }
        List<?> plain = (List<?>) get("TMFuelPrice/powerSearch.json", "tm-states", "IN", "tm-code", "NOSUCH");
        assertEquals(priced.size(), plain.size());
        assertEquals("TMLocation", ((Map<?, ?>) plain.get(0)).get("type"));
    }

    @Test
    public void directionsGiveARouteBetweenTheTwoPoints() throws IOException {
        Map<?, ?> answer = (Map<?, ?>) get("maps/api/directions/json?origin=Chicago%2C+IL&destination=41.60%2C-93.61&alternatives=true&key=k");
        assertEquals("OK", answer.get("status"));
        List<?> routes = (List<?>) answer.get("routes");
        assertEquals(3, routes.size());
        Map<?, ?> leg = (Map<?, ?>) ((List<?>) ((Map<?, ?>) routes.get(0)).get("legs")).get(0);
        double meters = StandInServer.num(((Map<?, ?>) leg.get("distance")).get("value"));
        double direct = StandInServer.miles(41.88, -87.63, 41.60, -93.61) * 1609.344;
        assertTrue(meters >= direct && meters < 1.3 * direct);
        String polyline = (String) ((Map<?, ?>) ((Map<?, ?>) routes.get(0)).get("overview_polyline")).get("points");
        assertTrue(polyline.length() > 10);
    }
}
