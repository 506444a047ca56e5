/*
 * Robolectric tests that drive the diesel search screens through SearchHost against StandInServer.
 * They assert on result lists, map pins, pickers, dialogs and stored search state. setUp starts
 * the server, clears the FuelPriceSearchHelper instance and grants fine location. Most tests then
 * call open, which stores a default sort and builds the host. Each user action is a click, a menu
 * item or a synthesized touch, followed by waitFor until a condition on views, fragments or view
 * model data holds. A few tests call adapters, view holders, FuelPriceSearchHelper or
 * DirectionsController directly without going through a screen.
 */
package com.peldalio.fuelbook.search;

import static com.peldalio.fuelbook.search.SearchHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.formasytems.fuelbook.WebServiceSettings;
import com.google.android.gms.maps.internal.CreatorImpl.StandInMapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.adapters.FuelstopAdapter;
import com.peldalio.fuelbook.adapters.FuelstopRecyclerAdapter;
import com.peldalio.fuelbook.adapters.viewholder.FuelstopViewHolder;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbook.fragment.FuelbookLocationDetailsFragment;
import com.peldalio.fuelbook.fragment.MapListSwitchableMasterFragment;
import com.peldalio.fuelbook.fragment.MapListSwitchableMasterFragmentViewModel;
import com.peldalio.fuelbook.fragment.RouteSearchInfoChildFragment;
import com.peldalio.fuelbook.fragment.RouteSelectFragment;
import com.peldalio.fuelbook.fragment.SearchFilterListFragment;
import com.peldalio.fuelbook.fragment.SearchServiceLocationsFragment;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMFuelPrice;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;

import net.midario.khtoolbox.googlemaps.directions.DirectionsController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The diesel search jobs driven as a user drives them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private StandInServer server;
    /**
     * open sets controller and host. Tests that recreate the activity must read host again from
     * controller, because recreate makes a new instance.
     */
    private ActivityController<SearchHost> controller;
    private SearchHost host;

    @Before
    public void setUp() throws Exception {
        server = SearchHost.start();
        // Resets the shared search helper, so this test does not see selections or results left by
        // an earlier test in the same process.
        FuelPriceSearchHelper.Companion.setInstance(null);
        // Fine location is granted before any host is built, so screens find the permission
        // already in place when they start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(int defaultSort) throws Exception {
        // commit() writes synchronously, so the sort is stored before the host is built and reads
        // its preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit().putInt("defaultSort", defaultSort).commit();
        controller = Robolectric.buildActivity(SearchHost.class).setup();
        host = controller.get();
        // The quick search button becoming enabled is taken as the sign that the search screen has
        // loaded.
        waitFor(() -> host.findViewById(R.id.quick_search_button).isEnabled());
    }

    private List<TMPrice> listRows() throws Exception {
        // rows() is null until the recycler view exists, and empty until results arrive; the wait
        // covers both. If results never come, waitFor times out silently and this returns whatever
        // rows() gives.
        waitFor(() -> rows() != null && !rows().isEmpty());
        return rows();
    }

    private List<TMPrice> rows() {
        RecyclerView list = host.findViewById(R.id.recycler_view);
        // Returns null when the current screen has no recycler_view, for example while the map is
        // shown.
        return list == null ? null : ((FuelstopRecyclerAdapter) list.getAdapter()).getFuelstops();
    }

    private void tap(View v, float x, float y) {
        // A down and an up at the same point, both stamped now with no meta state, reach the view
        // as a quick tap with no movement.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks the rows whose title contains the text in the picker that is showing, then goes back. */
    private void pick(int row, String... titles) throws Exception {
        // Opens the picker through its filter row on the search screen. The wait covers both the
        // fragment change and the adapter filling.
        host.findViewById(row).performClick();
        waitFor(() -> host.top() instanceof SearchFilterListFragment && ((ListView) host.findViewById(R.id.list_view)).getCount() > 0);
        ListView list = host.findViewById(R.id.list_view);
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        for (String title : titles) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is built fresh by getView with no recycled view. Its click therefore
                // only takes effect through a listener the adapter set on the row itself.
                View v = adapter.getView(i, null, list);
                // For each title, only the first row whose title contains it is clicked. For
                // example, "IA - " matches a state row titled with that prefix.
                if (((TextView) v.findViewById(R.id.title)).getText().toString().contains(title)) {
                    v.performClick();
                    break;
                }
            }
        }
        // A pick may already have closed the picker. Back is pressed only when the picker is still
        // on top, so the search screen is not popped as well.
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
            // Distances must be non-decreasing; equal distances are allowed.
            assertTrue(rows.get(i - 1).distanceAsDouble() <= rows.get(i).distanceAsDouble());
        }
        assertTrue(rows.get(0).distanceAsDouble() < 10); // the fix is beside stop 102
        RecyclerView list = host.findViewById(R.id.recycler_view);
        // The first view holder is read after layout, to check that the name on screen matches the
        // first row's data.
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chain_name);
        assertTrue(name.getText().toString().contains(rows.get(0).getFuelPriceLocation().getName()));
    }

    @Test
    public void powerSearchKeepsToTheChosenFilters() throws Exception {
        open(0);
        // Four pickers narrow the search. Only state, chain and price order are asserted on the
        // results.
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
            // With default sort 0, rows are expected in ascending price, and equal prices are
            // allowed.
            assertTrue(rows.get(i - 1).getFuelPriceAmount() <= rows.get(i).getFuelPriceAmount());
        }
    }

    @Test
    public void aThirdPickClosesThePicker() throws Exception {
        open(0);
        host.findViewById(R.id.select_chain_layout).performClick();
        // Waits for at least three chains, so that three different rows can be picked.
        waitFor(() -> ((ListView) host.findViewById(R.id.list_view)) != null && ((ListView) host.findViewById(R.id.list_view)).getCount() >= 3);
        ListView list = host.findViewById(R.id.list_view);
        // Two picks only: the idle lets any pending fragment transaction run, so the assertion
        // that the picker is still on top is meaningful.
        for (int i = 0; i < 2; i++) ((BaseAdapter) list.getAdapter()).getView(i, null, list).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.top() instanceof SearchFilterListFragment);
        ((BaseAdapter) list.getAdapter()).getView(2, null, list).performClick();
        // The third pick must both close the picker and keep all three chains selected.
        waitFor(() -> !(host.top() instanceof SearchFilterListFragment));
        assertEquals(3, FuelPriceSearchHelper.Companion.getInstance().getSelectedChains().size());
    }

    @Test
    public void theSingleStatePickerUnchecksTheStateTappedAgain() throws Exception {
        open(0);
        // Puts the service locations screen on top without a back stack entry, and the idle
        // commits it.
        host.replaceFragment(new SearchServiceLocationsFragment());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pick(R.id.state_row, "IA - "); // a pick closes the picker
        // The helper is read directly, to confirm that the pick reached the service search
        // controller and not just the checkbox.
        assertEquals("IA", FuelbookApp.getServiceSearchController().getSelectedState().getAbbrevitation());
        host.findViewById(R.id.state_row).performClick();
        // The state row is opened again to check that the picker shows the earlier pick as
        // checked.
        waitFor(() -> host.top() instanceof SearchFilterListFragment && ((ListView) host.findViewById(R.id.list_view)).getCount() > 0);
        ListView list = host.findViewById(R.id.list_view);
        assertTrue(((CheckBox) titled(list, "IA - ").findViewById(R.id.checkbox)).isChecked());
        titled(list, "IA - ").performClick(); // tapped again: cleared, the picker stays
        assertNull(FuelbookApp.getServiceSearchController().getSelectedState());
        assertFalse(((CheckBox) titled(list, "IA - ").findViewById(R.id.checkbox)).isChecked());
    }

    private static View titled(ListView list, String title) {
        // Returns the first row whose title contains the text, or null when none does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.title)).getText().toString().contains(title)) return v;
        }
        return null;
    }

    @Test
    public void theBestPriceMarkFollowsTheIftaSorting() throws Exception {
        FuelstopRecyclerAdapter adapter = new FuelstopRecyclerAdapter(false, false);
        // Stop 1 is cheaper at 3.10 against 3.20, and stop 2 is cheaper less IFTA at 2.80 against
        // 2.95. So the best-price id moves from 1 to 2 when IFTA sorting is switched on.
        adapter.setFuelstops(Arrays.asList(stop(1, 3.10, 2.95), stop(2, 3.20, 2.80)));
        assertEquals(1, adapter.getIdOfBestPrice());
        adapter.setIftaSorting(true);
        assertEquals(2, adapter.getIdOfBestPrice());
    }

    private static TMPrice stop(long id, double price, double lessIfta) throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings used here. Each stop gets
        // an empty discountProgram and timeLastUpdated of 0.
        return new TMFuelPrice(new JSONObject("{id:" + id + ",bestPrice:" + price + ",bestPriceLessIFTA:" + lessIfta + ",timeLastUpdated:0,"
                + "discountProgram:{},location:{name:'Junction Travel Plaza',fuelRateForRetail:3.5}}"));
    }

    @Test
    public void aRowBoundAgainToHiddenPricesShowsNoInNetworkLabel() throws Exception {
        // A discount program is stored before the host opens, so some results carry savings.
        RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit().putString("DiscountProgram", "ROAD100").commit();
        open(0);
        host.findViewById(R.id.quick_search_button).performClick();
        // Takes the first result whose savings exceed a tenth of a cent. get() throws
        // NoSuchElementException if no result has savings.
        TMPrice saving = listRows().stream().filter(p -> p.getFuelPriceSavings() > 0.001).findFirst().get();
        // The JSON is copied through its string form, so setting hidePrices on the copy leaves the
        // saving price's data as it was.
        JSONObject data = new JSONObject(saving.getData().toString());
        data.getJSONObject("discountProgram").put("hidePrices", true);
        TMPrice hidden = new TMFuelPrice(data);
        RecyclerView list = host.findViewById(R.id.recycler_view);
        // The holder is inflated against the list but never attached, so only bindItem decides
        // whether inNetwork is visible.
        FuelstopViewHolder row = new FuelstopViewHolder(LayoutInflater.from(host).inflate(R.layout.fuelstop_cell, list, false));
        row.bindItem(saving, true, false, false, TMFuelFilterType.DIESEL, false, false);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.inNetwork).getVisibility());
        // Binding the same holder a second time checks that a reused row clears the label it
        // showed before.
        row.bindItem(hidden, true, false, false, TMFuelFilterType.DIESEL, false, false);
        assertNotEquals(View.VISIBLE, row.itemView.findViewById(R.id.inNetwork).getVisibility());
        FuelstopAdapter adapter = new FuelstopAdapter(host, false); // the ListView adapter for the same rows
        adapter.setFuelstops(Arrays.asList(saving, hidden), TMFuelFilterType.DIESEL, false);
        View cell = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.inNetwork).getVisibility());
        // Passing cell as convertView makes the adapter bind hidden into the view that showed
        // saving, so the label has to be reset there too.
        assertNotEquals(View.VISIBLE, adapter.getView(1, cell, list).findViewById(R.id.inNetwork).getVisibility());
    }

    @Test
    public void anEmptyStoredCellColourBreaksNeitherRowsNorTheSearchScreen() throws Exception {
        // useDefaultColors false makes the stored colours count. The empty ColorCodeCells value is
        // the input under test.
        RuntimeEnvironment.getApplication().getSharedPreferences("fuelbook", Context.MODE_PRIVATE).edit().putBoolean("useDefaultColors", false)
                .putString("ColorCodeHeader", "#1F4E79").putString("ColorCodeCells", "").commit();
        TMPrice price = stop(1, 3.2, 2.9);
        // Inflated with a null parent, because only the bound text is checked, not the layout
        // parameters.
        FuelstopViewHolder row = new FuelstopViewHolder(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fuelstop_cell, null));
        row.bindItem(price, true, false, false, TMFuelFilterType.DIESEL, true, false); // a PFJ row, not the best price
        assertEquals("Junction Travel Plaza", ((TextView) row.itemView.findViewById(R.id.chain_name)).getText().toString());
        open(0); // the search screen's filter rows
        assertTrue(host.findViewById(R.id.select_route_layout).isShown());
    }

    @Test
    public void mapShowsPinsSortedByLessIftaAndAPinOpensItsCard() throws Exception {
        open(2); // the program's default sort: less IFTA
        host.findViewById(R.id.quick_search_button).performClick();
        List<TMPrice> rows = listRows();
        for (int i = 1; i < rows.size(); i++) {
            // Less-IFTA amounts must be non-decreasing down the list before the switch to the map.
            assertTrue(rows.get(i - 1).getFuelPriceAmountLessIFTA() <= rows.get(i).getFuelPriceAmountLessIFTA());
        }
        // After this menu item the recycler view is gone, which shows that the screen left list
        // mode.
        shadowOf(host).clickMenuItem(R.id.mi_list); // to the map
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.findViewById(R.id.recycler_view) == null);
        MapListSwitchableMasterFragment master = (MapListSwitchableMasterFragment) host.top();
        StandInMapView map = findMap(host.getWindow().getDecorView());
        // Pins arrive asynchronously, so the test waits until the map view holds at least one
        // marker.
        waitFor(() -> map != null && !map.markers.isEmpty());
        List<MarkerOptions> pins = map.markers;
        assertTrue(pins.size() <= 10);
        MarkerOptions first = pins.get(0);
        // toScreen projects the pin's position to view pixels, and the tap lands 5 pixels above
        // that point.
        float[] p = map.toScreen(first.getPosition());
        tap(map, p[0], p[1] - 5);
        // The card is a child fragment that may be nested, so childOf searches the child managers
        // depth-first.
        waitFor(() -> childOf(master, RouteSearchInfoChildFragment.class) != null);
        assertTrue(host.findViewById(R.id.info_window).isShown());
        // The first pin's card must show the first row's station, so pins follow the less-IFTA
        // list order.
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
        // Waits for both the details fragment and the tapped station's name, since the fragment
        // can appear before its text is bound.
        waitFor(() -> host.top() instanceof FuelbookLocationDetailsFragment
                && first.getFuelPriceLocation().getName().contentEquals(((TextView) host.findViewById(R.id.fuelstop_name)).getText()));
        assertEquals(first.getFuelPriceLocation().getName(), ((TextView) host.findViewById(R.id.fuelstop_name)).getText().toString());
        // The estimate must contain a price with three decimals, for example 3.459.
        assertTrue(((TextView) host.findViewById(R.id.fuel_price_estimate)).getText().toString().matches(".*\\d\\.\\d{3}.*"));
        host.onBackPressed();
        // The first back returns to the results, and the second returns to the search screen.
        waitFor(() -> host.top() instanceof MapListSwitchableMasterFragment);
        host.onBackPressed(); // the search screen's rows come back with their own labels
        waitFor(() -> host.findViewById(R.id.select_state_layout) != null);
        assertEquals("State", ((com.google.android.material.textfield.TextInputLayout) host.findViewById(R.id.select_state_layout)
                .findViewById(R.id.text_input_layout)).getHint().toString());
    }

    /** Des Moines to Davenport through the route row and Power search, up to the drawn routes. */
    private void toRouteScreen() throws Exception {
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
        // The route screen is taken as ready once it is on top and its map view holds at least one
        // polyline.
        waitFor(() -> host.top() instanceof RouteSelectFragment && findMap(host.getWindow().getDecorView()) != null
                && !findMap(host.getWindow().getDecorView()).polylines.isEmpty());
    }

    @Test
    public void routeSearchFindsStationsAlongTheChosenRoute() throws Exception {
        toRouteScreen();
        host.findViewById(R.id.select_route_button).performClick();
        waitFor(() -> host.top() instanceof MapListSwitchableMasterFragment && findMap(host.getWindow().getDecorView()) != null
                && !findMap(host.getWindow().getDecorView()).markers.isEmpty());
        // The results are read from the helper, not from the screen, because the map shows only
        // pins.
        List<TMPrice> found = FuelPriceSearchHelper.Companion.getInstance().getRouteSearchResults();
        assertFalse(found.isEmpty());
        for (TMPrice price : found) {
            double lon = price.getFuelPriceLocation().getLongitude();
            // Each station's longitude must lie strictly between -93.8 and -90.4.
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
        // The route has two points three degrees of longitude apart. No screen is used: the helper
        // is driven directly.
        helper.setSelectedRoute(java.util.Arrays.asList(new LatLng(41.6, -93.6), new LatLng(41.6, -90.6)));
        List<int[]> progress = new java.util.ArrayList<>();
        List<List<TMPrice>> done = new java.util.ArrayList<>();
        helper.doRoutingSearch(null, null, new FuelPriceSearchHelper.PowerSearchForRouteProgressCallback() {
            // Each progress report is kept as a pair of current round and total rounds.
            public void updateProgress(int currentRound, int totalRounds) { progress.add(new int[]{currentRound, totalRounds}); }
            public void onObjectsRetrieved(java.util.ArrayList<TMPrice> objects) { done.add(objects); }
        });
        waitFor(() -> !done.isEmpty());
        // The first report carries the total. With 3 rounds, the reports must be (1,3), (2,3),
        // (3,3): one per round, with the last at round 3.
        int rounds = progress.get(0)[1];
        assertTrue("rounds " + rounds, rounds > 1); // three degrees of route make more points than one round of eight
        assertEquals(rounds, progress.size());
        assertEquals(rounds, progress.get(rounds - 1)[0]);
        assertEquals(1, done.size());
        assertFalse(done.get(0).isEmpty());
        // An identity check: the callback receives the same list object the helper stores as its
        // route results.
        assertTrue(done.get(0) == helper.getRouteSearchResults());
    }

    @Test
    public void aFailedRouteSearchIsReportedOnceThroughRotation() throws Exception {
        toRouteScreen();
        // The URL is changed after the route screen is up, so only the route search request fails.
        System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, "http://127.0.0.1:9/"); // the service is unreachable
        host.findViewById(R.id.select_route_button).performClick();
        waitFor(() -> failureDialogs() == 1);
        // Recreating the activity rebuilds the route screen. The count must still be one, so the
        // failure is not shown again after rotation.
        controller.recreate();
        host = controller.get();
        waitFor(() -> host.top() instanceof RouteSelectFragment && findMap(host.getWindow().getDecorView()) != null
                && !findMap(host.getWindow().getDecorView()).polylines.isEmpty());
        assertEquals(1, failureDialogs());
    }

    private static long failureDialogs() {
        // ShadowDialog keeps every dialog shown during the test, so the count spans the recreate.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof androidx.appcompat.app.AlertDialog).count();
    }

    @Test
    public void theResultsListStaysTheListThroughRotation() throws Exception {
        open(0);
        host.findViewById(R.id.quick_search_button).performClick();
        listRows();
        // recreate destroys the activity and builds a new one. The results list must come back
        // without a new search.
        controller.recreate();
        host = controller.get();
        listRows();
        shadowOf(host).clickMenuItem(R.id.mi_list); // from the list to the map
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After rotation, mi_list still switches from the list to the map, which shows the list
        // was the restored mode.
        assertTrue(host.findViewById(R.id.recycler_view) == null);
    }

    @Test
    public void storedRouteResultsShowInTheChosenSortWithoutLocation() throws Exception {
        open(1); // distance
        host.findViewById(R.id.quick_search_button).performClick();
        java.util.ArrayList<TMPrice> stored = new java.util.ArrayList<>(listRows());
        stored.sort(TMPrice.FUEL_RATE_SORT); // as a route search stores them
        // The list is sorted by fuel rate and stored as if a route search had produced it.
        FuelPriceSearchHelper.Companion.getInstance().setRouteSearchResults(stored);
        // From here on, the host answers every location request with a refusal.
        SearchHost.locationRefused = true;
        // The cast picks the newInstance overload that takes a CameraPosition.
        host.addFragment(MapListSwitchableMasterFragment.newInstance((CameraPosition) null));
        // The view model is obtained from the host, that is, scoped to the activity.
        MapListSwitchableMasterFragmentViewModel results = new ViewModelProvider(host).get(MapListSwitchableMasterFragmentViewModel.class);
        // The comparison is by reference with ==. Both this wait and the distance check can only
        // hold if stored itself ends up in distance order.
        waitFor(() -> results.getResults().getValue() == stored);
        List<TMPrice> shown = results.getResults().getValue();
        assertTrue(shown == stored); // the stored results, not the last search's
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).distanceAsDouble() <= shown.get(i).distanceAsDouble());
        }
    }

    @Test
    public void anOpenCardFollowsItsStationIntoNewResults() throws Exception {
        open(1); // distance: the card is for stop 102, beside the fix
        host.findViewById(R.id.quick_search_button).performClick();
        listRows();
        shadowOf(host).clickMenuItem(R.id.mi_list); // to the map
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MapListSwitchableMasterFragment master = (MapListSwitchableMasterFragment) host.top();
        StandInMapView map = findMap(host.getWindow().getDecorView());
        // Waits for the map's pins before projecting the first one and tapping it open.
        waitFor(() -> !map.markers.isEmpty());
        float[] p = map.toScreen(map.markers.get(0).getPosition());
        tap(map, p[0], p[1] - 5);
        waitFor(() -> childOf(master, RouteSearchInfoChildFragment.class) != null);
        String name = ((TextView) host.findViewById(R.id.name)).getText().toString();
        Location moved = new Location("gps"); // beside stop 101, so 102 comes second
        moved.setLatitude(41.6);
        moved.setLongitude(-93.2);
        // A new fix is given straight to the master fragment. The results reorder and the wait
        // below holds once stop 101 comes first.
        master.onLocationRetrieved(moved);
        MapListSwitchableMasterFragmentViewModel results = new ViewModelProvider(host).get(MapListSwitchableMasterFragmentViewModel.class);
        waitFor(() -> results.getResults().getValue() != null && results.getResults().getValue().get(0).getFuelPriceLocation().getId() == 101);
        // Clicking the card must open the station the card was opened for, not whichever station
        // is now first.
        host.findViewById(R.id.info_window).performClick();
        waitFor(() -> host.top() instanceof FuelbookLocationDetailsFragment);
        assertEquals(name, ((TextView) host.findViewById(R.id.fuelstop_name)).getText().toString());
    }

    @Test
    public void eachInfoCardReportsItsOwnPosition() throws Exception {
        open(0);
        host.findViewById(R.id.quick_search_button).performClick();
        List<TMPrice> rows = listRows();
        List<Integer> clicked = new java.util.ArrayList<>();
        // Two cards for positions 0 and 1 share one listener list, so clicking the first must
        // record only 0.
        RouteSearchInfoChildFragment first = RouteSearchInfoChildFragment.newInstance(host, rows.get(0), false, 0);
        for (RouteSearchInfoChildFragment card : java.util.Arrays.asList(first, RouteSearchInfoChildFragment.newInstance(host, rows.get(1), false, 1))) {
            card.setListener(clicked::add);
            // add, not replace, keeps both cards attached together. commitNow builds their views
            // before the click.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        }
        first.getView().findViewById(R.id.info_window).performClick();
        assertEquals(java.util.Collections.singletonList(0), clicked);
    }

    @Test
    public void chainsAskedForWhileTheyLoadArriveOnceLoaded() throws Exception {
        List<List<TMChain>> got = new java.util.ArrayList<>();
        String service = System.getProperty(WebServiceSettings.BASE_URL_PROPERTY);
        // A bound socket that the test never accepts from: requests to it go unanswered while the
        // URL points there.
        try (java.net.ServerSocket slow = new java.net.ServerSocket(0)) { // a service that answers nothing yet
            System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, "http://127.0.0.1:" + slow.getLocalPort() + "/");
            FuelPriceSearchHelper helper = FuelPriceSearchHelper.Companion.getInstance();
            // The callback is registered while the chain request is still unanswered. The test
            // expects it to be called once the chains arrive.
            helper.getChains(got::add); // first start: the chain list is still on its way
            helper.refreshControllersFromWebService(); // and is asked for again
            Thread.sleep(200);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The URL is pointed back at the server before the socket closes. The wait below then
            // needs the earlier callback to receive a non-empty list.
            System.setProperty(WebServiceSettings.BASE_URL_PROPERTY, service); // the service answers
        }
        waitFor(() -> !got.isEmpty());
        assertFalse(got.get(0).isEmpty());
    }

    @Test
    public void anAddressAddedBeforeTheHistoryIsReadKeepsTheStoredOnes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RoutingController", Context.MODE_PRIVATE).edit()
                .putString("previousEntries", "[\"Joliet, IL\"]").commit();
        new DirectionsController("key").addAddressToHistory("Gary, IN");
        // The added entry comes first and the stored one is kept after it. A second controller
        // reads the persisted result back.
        assertEquals(java.util.Arrays.asList("Gary, IN", "Joliet, IL"), new DirectionsController("key").getPreviousEntries());
    }

    @Test
    public void aWaypointWithAnAmpersandIsRoutedThrough() throws Exception {
        // CopyOnWriteArrayList is used because the answer may be added from a thread other than
        // the one running the test.
        List<String> answer = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The middle waypoint contains an ampersand. Three places give two legs, which the answer
        // must report along with an OK status.
        new DirectionsController("key").requestDirections(null, java.util.Arrays.asList("Des Moines, IA", "I-80 & I-280, Davenport, IA", "Joliet, IL"),
                r -> { answer.add(r.getStatus() + ", legs " + r.getRoutes()[0].getLegs().length); return kotlin.Unit.INSTANCE; },
                e -> { answer.add("failed: " + e); return kotlin.Unit.INSTANCE; });
        waitFor(() -> !answer.isEmpty());
        assertEquals("OK, legs 2", answer.get(0));
    }

    static StandInMapView findMap(View v) {
        // A depth-first search that returns the first StandInMapView found, or null when the tree
        // has none.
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
        // Each fragment is checked before its own children, so a match nearer the top of the tree
        // wins.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
            Fragment inner = childOf(f, type);
            if (inner != null) return inner;
        }
        return null;
    }
}
