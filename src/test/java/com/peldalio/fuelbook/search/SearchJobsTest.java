package com.peldalio.fuelbook.search;

import static com.peldalio.fuelbook.search.SearchHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.internal.CreatorImpl.StandInMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.FuelstopRecyclerAdapter;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbook.fragment.FuelbookLocationDetailsFragment;
import com.peldalio.fuelbook.fragment.MapListSwitchableMasterFragment;
import com.peldalio.fuelbook.fragment.RouteSearchInfoChildFragment;
import com.peldalio.fuelbook.fragment.RouteSelectFragment;
import com.peldalio.fuelbook.fragment.SearchFilterListFragment;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;

import net.midario.khtoolbox.googlemaps.directions.DirectionsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.StandInServer;

/** The diesel search jobs driven as a user drives them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private StandInServer server;
    private ActivityController<SearchHost> controller;
    private SearchHost host;

    @Before
    public void setUp() throws Exception {
        server = SearchHost.start();
        FuelPriceSearchHelper.Companion.setInstance(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(int defaultSort) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit().putInt("defaultSort", defaultSort).commit();
        controller = Robolectric.buildActivity(SearchHost.class).setup();
        host = controller.get();
        waitFor(() -> host.findViewById(R.id.quick_search_button).isEnabled());
    }

    private List<TMPrice> listRows() throws Exception {
        waitFor(() -> rows() != null && !rows().isEmpty());
        return rows();
    }

    private List<TMPrice> rows() {
        RecyclerView list = host.findViewById(R.id.recycler_view);
        return list == null ? null : ((FuelstopRecyclerAdapter) list.getAdapter()).get_fuelstops();
    }

    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks the rows whose title contains the text in the picker that is showing, then goes back. */
    private void pick(int row, String... titles) throws Exception {
        host.findViewById(row).performClick();
        waitFor(() -> host.top() instanceof SearchFilterListFragment && ((ListView) host.findViewById(R.id.list_view)).getCount() > 0);
        ListView list = host.findViewById(R.id.list_view);
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        for (String title : titles) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, list);
                if (((TextView) v.findViewById(R.id.title)).getText().toString().contains(title)) {
                    v.performClick();
                    break;
                }
            }
        }
        if (host.top() instanceof SearchFilterListFragment) host.onBackPressed();
        waitFor(() -> !(host.top() instanceof SearchFilterListFragment));
    }

    @Test
    public void quickNearbySearchListsNearestFirst() throws Exception {
        open(1); // distance
        assertEquals("Quick nearby search", ((TextView) host.findViewById(R.id.quick_search_button)).getText());
        host.findViewById(R.id.quick_search_button).performClick();
        List<TMPrice> rows = listRows();
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).distanceAsDouble() <= rows.get(i).distanceAsDouble());
        }
        assertTrue(rows.get(0).distanceAsDouble() < 10); // the fix is beside stop 102
        RecyclerView list = host.findViewById(R.id.recycler_view);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chain_name);
        assertTrue(name.getText().toString().contains(rows.get(0).getFuelPriceLocation().getName()));
    }

    @Test
    public void powerSearchKeepsToTheChosenFilters() throws Exception {
        open(0);
        pick(R.id.select_state_layout, "IA - ");
        pick(R.id.select_chain_layout, "Blue Mile");
        pick(R.id.select_highway_layout, "80");
        pick(R.id.select_services_layout, "Showers");
        TextView button = host.findViewById(R.id.quick_search_button);
        assertEquals("Power search", button.getText());
        button.performClick();
        List<TMPrice> rows = listRows();
        for (TMPrice row : rows) {
            TMLocation location = row.getFuelPriceLocation();
            assertEquals("IA", location.getState());
            assertEquals("Blue Mile Fuel", location.getChain().getName());
        }
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getFuelPriceAmount() <= rows.get(i).getFuelPriceAmount());
        }
    }

    @Test
    public void aThirdPickClosesThePicker() throws Exception {
        open(0);
        host.findViewById(R.id.select_chain_layout).performClick();
        waitFor(() -> ((ListView) host.findViewById(R.id.list_view)) != null && ((ListView) host.findViewById(R.id.list_view)).getCount() >= 3);
        ListView list = host.findViewById(R.id.list_view);
        for (int i = 0; i < 2; i++) ((BaseAdapter) list.getAdapter()).getView(i, null, list).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.top() instanceof SearchFilterListFragment);
        ((BaseAdapter) list.getAdapter()).getView(2, null, list).performClick();
        waitFor(() -> !(host.top() instanceof SearchFilterListFragment));
        assertEquals(3, FuelPriceSearchHelper.Companion.getInstance().getSelectedChains().size());
    }

    @Test
    public void mapShowsPinsSortedByLessIftaAndAPinOpensItsCard() throws Exception {
        open(2); // the program's default sort: less IFTA
        host.findViewById(R.id.quick_search_button).performClick();
        List<TMPrice> rows = listRows();
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getFuelPriceAmountLessIFTA() <= rows.get(i).getFuelPriceAmountLessIFTA());
        }
        shadowOf(host).clickMenuItem(R.id.mi_list); // to the map
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.findViewById(R.id.recycler_view) == null);
        MapListSwitchableMasterFragment master = (MapListSwitchableMasterFragment) host.top();
        StandInMapView map = findMap(host.getWindow().getDecorView());
        waitFor(() -> map != null && !map.markers.isEmpty());
        List<MarkerOptions> pins = map.markers;
        assertTrue(pins.size() <= 10);
        MarkerOptions first = pins.get(0);
        float[] p = map.toScreen(first.getPosition());
        tap(map, p[0], p[1] - 5);
        waitFor(() -> childOf(master, RouteSearchInfoChildFragment.class) != null);
        assertTrue(host.findViewById(R.id.info_window).isShown());
        assertEquals(rows.get(0).getFuelPriceLocation().getName(), ((TextView) host.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, host.findViewById(R.id.info_window).findViewById(R.id.less_ifta).getVisibility());
    }

    @Test
    public void detailsShowTheTappedStation() throws Exception {
        open(0);
        host.findViewById(R.id.quick_search_button).performClick();
        TMPrice first = listRows().get(0);
        RecyclerView list = host.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> host.top() instanceof FuelbookLocationDetailsFragment
                && first.getFuelPriceLocation().getName().contentEquals(((TextView) host.findViewById(R.id.fuelstop_name)).getText()));
        assertEquals(first.getFuelPriceLocation().getName(), ((TextView) host.findViewById(R.id.fuelstop_name)).getText().toString());
        assertTrue(((TextView) host.findViewById(R.id.fuel_price_estimate)).getText().toString().matches(".*\\d\\.\\d{3}.*"));
        host.onBackPressed();
        waitFor(() -> host.top() instanceof MapListSwitchableMasterFragment);
        host.onBackPressed(); // the search screen's rows come back with their own labels
        waitFor(() -> host.findViewById(R.id.select_state_layout) != null);
        assertEquals("State", ((com.google.android.material.textfield.TextInputLayout) host.findViewById(R.id.select_state_layout)
                .findViewById(R.id.text_input_layout)).getHint().toString());
    }

    @Test
    public void routeSearchFindsStationsAlongTheChosenRoute() throws Exception {
        open(0);
        host.findViewById(R.id.select_route_layout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((TextView) host.findViewById(R.id.routing_origin)).setText("Des Moines, IA");
        ((TextView) host.findViewById(R.id.routing_destination)).setText("Davenport, IA");
        host.findViewById(R.id.routing_done).performClick();
        waitFor(() -> host.findViewById(R.id.quick_search_button) != null);
        TextView button = host.findViewById(R.id.quick_search_button);
        assertEquals("Power search", button.getText());
        button.performClick();
        waitFor(() -> host.top() instanceof RouteSelectFragment && findMap(host.getWindow().getDecorView()) != null
                && !findMap(host.getWindow().getDecorView()).polylines.isEmpty());
        host.findViewById(R.id.select_route_button).performClick();
        waitFor(() -> host.top() instanceof MapListSwitchableMasterFragment && findMap(host.getWindow().getDecorView()) != null
                && !findMap(host.getWindow().getDecorView()).markers.isEmpty());
        List<TMPrice> found = FuelPriceSearchHelper.Companion.getInstance().getRouteSearchResults();
        assertFalse(found.isEmpty());
        for (TMPrice price : found) {
            double lon = price.getFuelPriceLocation().getLongitude();
            assertTrue(lon > -93.8 && lon < -90.4);
        }
        host.onBackPressed(); // the Route screen comes back with its routes, its map view made again
        waitFor(() -> host.top() instanceof RouteSelectFragment && findMap(host.getWindow().getDecorView()) != null
                && !findMap(host.getWindow().getDecorView()).polylines.isEmpty());
        assertEquals("Search this route", ((TextView) host.findViewById(R.id.select_route_button)).getText().toString());
        assertTrue(host.findViewById(R.id.select_route_button).isShown());
        host.onBackPressed();
        waitFor(() -> host.findViewById(R.id.quick_search_button) != null);
        assertTrue(host.findViewById(R.id.quick_search_button).isShown());
    }

    @Test
    public void routeSearchRunsInRoundsAndReportsOnceAllAreIn() throws Exception {
        FuelPriceSearchHelper helper = FuelPriceSearchHelper.Companion.getInstance();
        helper.setSelectedRoute(java.util.Arrays.asList(new LatLng(41.6, -93.6), new LatLng(41.6, -90.6)));
        List<int[]> progress = new java.util.ArrayList<>();
        List<List<TMPrice>> done = new java.util.ArrayList<>();
        helper.doRoutingSearch(null, null, new FuelPriceSearchHelper.PowerSearchForRouteProgressCallback() {
            public void updateProgress(int currentRound, int totalRounds) { progress.add(new int[]{currentRound, totalRounds}); }
            public void onObjectsRetrieved(java.util.ArrayList<TMPrice> objects) { done.add(objects); }
        });
        waitFor(() -> !done.isEmpty());
        int rounds = progress.get(0)[1];
        assertTrue("rounds " + rounds, rounds > 1); // three degrees of route make more points than one round of eight
        assertEquals(rounds, progress.size());
        assertEquals(rounds, progress.get(rounds - 1)[0]);
        assertEquals(1, done.size());
        assertFalse(done.get(0).isEmpty());
        assertTrue(done.get(0) == helper.getRouteSearchResults());
    }

    @Test
    public void anAddressAddedBeforeTheHistoryIsReadKeepsTheStoredOnes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RoutingController", Context.MODE_PRIVATE).edit()
                .putString("previousEntries", "[\"Joliet, IL\"]").commit();
        new DirectionsController("key").addAddressToHistory("Gary, IN");
        assertEquals(java.util.Arrays.asList("Gary, IN", "Joliet, IL"), new DirectionsController("key").getPreviousEntries());
    }

    @Test
    public void aWaypointWithAnAmpersandIsRoutedThrough() throws Exception {
        List<String> answer = new java.util.concurrent.CopyOnWriteArrayList<>();
        new DirectionsController("key").requestDirections(null, java.util.Arrays.asList("Des Moines, IA", "I-80 & I-280, Davenport, IA", "Joliet, IL"),
                r -> { answer.add(r.getStatus() + ", legs " + r.getRoutes()[0].getLegs().length); return kotlin.Unit.INSTANCE; },
                e -> { answer.add("failed: " + e); return kotlin.Unit.INSTANCE; });
        waitFor(() -> !answer.isEmpty());
        assertEquals("OK, legs 2", answer.get(0));
    }

    static StandInMapView findMap(View v) {
        if (v instanceof StandInMapView) return (StandInMapView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                StandInMapView m = findMap(g.getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    static Fragment childOf(Fragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
            Fragment inner = childOf(f, type);
            if (inner != null) return inner;
        }
        return null;
    }
}
