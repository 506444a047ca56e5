/*
 * Draws the alternative routes of the shared routing controller on a Google map, lets the user
 * pick one, and starts a fuel price search along it through the view model. Two signals must both
 * arrive before drawing: the map's onMapReady and the directions response. They can come in either
 * order, so the mapHasLoaded and directionsReadyOnMapLoad flags hold whichever came first. The
 * draw then goes through makeRequest(666) to handleRequest and drawRoutesOnMap. The points of the
 * chosen route are kept in the FuelPriceSearchHelper singleton, and the view model's progress and
 * result data drive the dialog and the move to the next fragment.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;
import com.peldalio.fuelbook.data.FuelPriceSearchHelper;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

import net.midario.khtoolbox.googlemaps.directions.DirectionsController;
import net.midario.khtoolbox.googlemaps.directions.model.Route;

public class RouteSelectFragment extends FBBaseFragment implements OnMapReadyCallback,
        DirectionsController.DirectionsControllerDelegate, GoogleMap.OnPolylineClickListener, GoogleMap.OnMarkerClickListener {

    private GoogleMap mMap;
    private Location currentLocation;
    /**
     * Set only by onMapReady and reset for each new view, because mMap is not usable until then.
     */
    private boolean mapHasLoaded = false;
    /**
     * Marks that directions came in before the map was ready, so onMapReady does the deferred
     * draw.
     */
    private boolean directionsReadyOnMapLoad = false;
    private FBRoutingController routingController;
    /**
     * Parallel lists: entry i of polylines, of markers and of the directions response's routes all
     * describe the same route. The click handlers rely on that index match.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();
    private Button selectedRouteButton;
    /**
     * Camera saved in onPause and used once by the next drawRoutesOnMap, which then clears it so
     * later draws fit the routes again.
     */
    private CameraPosition cameraPosition;
    /**
     * One shared generator whose style and colour are changed before each makeIcon call, so the
     * order of those calls decides how each label looks.
     */
    private IconGenerator iconFactory;
    private RouteSelectFragmentViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_route_select, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_frag);

        // A new map fragment is made only when none is found. Its starting camera is the saved
        // position, or a fixed wide view. The position is then dropped so the first route draw
        // fits the routes.
        if (mapFragment == null) {
            if (cameraPosition == null) {
                cameraPosition = CameraPosition.builder()
                        .target(new LatLng(44.967222222222226, -103.77166666666666))
                        .zoom(5)
                        .build();
            }
            GoogleMapOptions options = new GoogleMapOptions();
            // Ties the map's lifecycle to this fragment's view rather than to the fragment, which
            // is kept across recreation.
            options.useViewLifecycleInFragment(true);
            options.camera(cameraPosition);

            mapFragment = SupportMapFragment.newInstance(options);
            getChildFragmentManager().beginTransaction().replace(R.id.map_frag, mapFragment, "mapFrag").commit();

            cameraPosition = null;
        }
        // Each view gets a new map, so drawing waits for its onMapReady.
        mapHasLoaded = false;

        selectedRouteButton = rootView.findViewById(R.id.select_route_button);
        selectedRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRouteSelected();
            }
        });
        // Stays disabled until a draw produces at least one route.
        selectedRouteButton.setEnabled(false);

        // The map arrives asynchronously in onMapReady.
        mapFragment.getMapAsync(this);

        routingController = FuelbookApp.getRoutingController();

        iconFactory = new IconGenerator(getContext());

        // Directions are requested only from onLocationRetrieved and noLocationPermission below.
        locationAwareFragmentListener.requestLocation();

        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Route");

        setHasOptionsMenu(true);

        // The kept instance holds on to polylines, markers, cameraPosition and routingController
        // across recreation, which lets the location callbacks redraw the existing response
        // instead of asking for directions again.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to this fragment, so with the kept instance a search in progress carries over to
        // the new view.
        viewModel = new ViewModelProvider(this).get(RouteSelectFragmentViewModel.class);

        viewModel.getSearchProgress().observe(getViewLifecycleOwner(), new Observer<RouteSelectFragmentViewModel.ProgressInfo>() {
            @Override
            public void onChanged(RouteSelectFragmentViewModel.ProgressInfo progressInfo) {
                if (_progressDialog != null) {
                    // Progress as a percentage of rounds done. For example, round 3 of 12 gives 3
                    // / 12 * 100 = 25.
                    _progressDialog.setProgress((int) (((float) progressInfo.getCurrentRound() / (float) progressInfo.getTotalRounds() * 100)));
                }
            }
        });

        viewModel.getSearchResults().observe(getViewLifecycleOwner(), new Observer<ArrayList<TMPrice>>() {
            @Override
            public void onChanged(ArrayList<TMPrice> tmPrices) {
                _progressDialog.dismiss();
                if (tmPrices != null) {
                    if (tmPrices.size() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Search Failed");
                        builder.setMessage("We could not complete the route search at this time. Please try again.");
                        builder.setPositiveButton("OK", null);
                        builder.show();
                    } else {
                        // Hands over the current camera so the next screen opens on the same view
                        // of the map.
                        fragmentListener.addFragment(MapListSwitchableMasterFragment.newInstance(mMap.getCameraPosition()));
                    }
                    // Clearing the value stops a re-observing view from receiving the same list
                    // again and pushing the next fragment twice, or showing the failure again. A
                    // null value is skipped, and an empty list is a failed search.
                    viewModel.getSearchResults().setValue(null);
                }
            }
        });

        // When any string is stored under ColorCodeHeader, the disclaimer bar is drawn black.
        SharedPreferences settings = getContext().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        if (settings.contains("ColorCodeHeader") &&
                settings.getString("ColorCodeHeader", null) != null) {
            view.findViewById(R.id.disclaimer).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    /**
     * Creates a new dialog on each search and stores it in the inherited _progressDialog field,
     * which the progress and result observers read.
     */
    private void showProgressDialog() {
        _progressDialog = new ProgressDialog(getContext());
        _progressDialog.setMessage("Loading fuel stops");
        _progressDialog.setMax(100);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDialog.show();
    }

    @Override
    public void onPause() {
        if (mMap != null) {
            // Saved so the redraw after recreation keeps the user's view instead of zooming to the
            // routes.
            cameraPosition = mMap.getCameraPosition();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void onRouteSelected() {
        showProgressDialog();
        // Uses the last location received, which is still null if none has arrived.
        viewModel.doRouteSearch(currentLocation);
    }

    @Override
    public void onLocationRetrieved(Location location) {
        currentLocation = location;
        // With no routes drawn yet the directions are fetched. Otherwise the controller's existing
        // response is simply drawn again.
        if (polylines.size() == 0) {
            if (routingController == null) {
                routingController = FuelbookApp.getRoutingController();
            }

            if (routingController != null) {
                routingController.requestDirections(currentLocation, this);
            }

        } else {
            onDirectionsResponseReceived();
        }
    }

    @Override
    public void noLocationPermission() {
        if (polylines.size() == 0) {
            // Asks for directions with a null location when permission is missing.
            routingController.requestDirections(null, this);
        } else {
            onDirectionsResponseReceived();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapHasLoaded = true;
        mMap = googleMap;
        mMap.setOnPolylineClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // Directions arrived before the map, so the draw held back by onDirectionsResponseReceived
        // runs now.
        if (directionsReadyOnMapLoad) {
            makeRequest(666);
        }
    }

    @Override
    public void onDirectionsResponseReceived() {
        if (mapHasLoaded) {
            makeRequest(666);
        } else {
            directionsReadyOnMapLoad = true;
        }
    }

    private void drawRoutesOnMap() {

        // Map objects and views are changed on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read before the lists are cleared, so it tells a first draw from a redraw.
                boolean wasEmpty = polylines.size() == 0;
                for (Polyline polyline : polylines) {
                    polyline.remove();
                }
                for (Marker marker : markers) {
                    marker.remove();
                }
                polylines.clear();
                markers.clear();
                boolean viewUpdateNeeded = false;

                LatLngBounds.Builder bounds = LatLngBounds.builder();

                // Route 0 is the first selection: it is drawn in the brighter colour with the
                // higher z-index, above the others.
                for (int i = 0; i < routingController.getDirectionsResponse().getRoutes().length; i++) {
                    Route route = routingController.getDirectionsResponse().getRoutes()[i];
                    List<LatLng> path = PolyUtil.decode(route.getOverview_polyline().getPoints());
                    PolylineOptions options = new PolylineOptions();
                    options.addAll(path);
                    options.clickable(true);
                    options.color(getResources().getColor(i == 0 ? R.color.routing_blue : R.color.routing_unselected_blue));
                    options.zIndex(i == 0 ? 2F : 1F);

                    // The flag is set only when some route has points, because building empty
                    // LatLngBounds throws.
                    for (LatLng point : options.getPoints()) {
                        viewUpdateNeeded = true;
                        bounds.include(point);
                    }

                    polylines.add(mMap.addPolyline(options));
                    // The label position depends on the route's index, which keeps labels of
                    // overlapping routes apart.
                    LatLng pathMarkerPoint = getLatLngForMarkerOnPolyline(options.getPoints(), i);
                    markers.add(mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(route.getTravelTime())))
                            .position(pathMarkerPoint)
                            .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV())));
                }

                if (cameraPosition != null) {
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    cameraPosition = null;
                } else if (viewUpdateNeeded) {
                    // The 80 dp padding is turned into pixels. For example, density 2.0 gives 160
                    // px.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), (int) (80 * getResources().getDisplayMetrics().density)));
                }

                if (polylines.size() > 0) {
                    // Until a polyline is clicked, the first route is the selected one.
                    FuelPriceSearchHelper.Companion.getInstance().setSelectedRoute(polylines.get(0).getPoints());
                } else {
                    AlertDialog.Builder routeNotFoundDialog = new AlertDialog.Builder(getActivity());
                    routeNotFoundDialog.setTitle("No Route Found");
                    routeNotFoundDialog.setMessage("No route was found for the origin and destination entered.");
                    routeNotFoundDialog.setPositiveButton("OK", null);
                    routeNotFoundDialog.show();
                }
                selectedRouteButton.setEnabled(polylines.size() > 0);

                // A single route found on the first draw is searched right away
                if (polylines.size() == 1 && wasEmpty) {
                    onRouteSelected();
                }
            }
        });
    }

    /**
     * Places a route's travel-time label at a fixed fraction of the route's length, chosen by its
     * index.
     */
    private LatLng getLatLngForMarkerOnPolyline(List<LatLng> path, int priority) {
        double targetDistance = generateTargetDistanceForPolyline(path, priority);
        return getPointFromPolyLineClosestToTargetDistance(path, targetDistance);
    }

    /**
     * Works in metres from SphericalUtil. Index 0 sits at 25%, 1 at 50%, 2 at 75%, and any other
     * index at 0. For example, a 400 km route at index 1 gets a target of 200,000 m. It also sets
     * the icon style for indexes 0 and 1, while index 2 and above keep the previous style.
     */
    private double generateTargetDistanceForPolyline(List<LatLng> path, int priority) {
        double pathFactor;
        double distance = SphericalUtil.computeLength(path);
        switch (priority) {
            case 0: {
                pathFactor = 0.25;
                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                iconFactory.setColor(getResources().getColor(R.color.routing_blue));
            }
            break;

            case 1: {
                pathFactor = 0.50;
                iconFactory.setStyle(IconGenerator.STYLE_DEFAULT);
            }
            break;

            case 2: {
                pathFactor = 0.75;
            }
            break;

            default: {
                pathFactor = 0;
            }
            break;
        }

        return distance * pathFactor;
    }

    private LatLng getPointFromPolyLineClosestToTargetDistance(List<LatLng> path, double targetDistance) {
        // Finds the last vertex whose distance along the path is below the target and the first
        // vertex beyond it, then returns the nearer one. For example, with prefix lengths 100, 250
        // and 400 m at vertices 1 to 3 and a target of 300 m, vertex 2 is 50 m off and vertex 3 is
        // 100 m off, so vertex 2 is returned.
        int closestIndex = 1;
        double closestDistance = 0;
        int closestGreaterIndex = 1;
        double nextClosestDistance = 0;

        for (int i = 1; i < path.size(); i++) {
            // Measures the path from its start up to vertex i on every step, so the cost grows
            // with the square of the point count.
            double pointDistance = SphericalUtil.computeLength(path.subList(0, i + 1));
            if (pointDistance > closestDistance && pointDistance < targetDistance) {
                closestIndex = i;
                closestDistance = pointDistance;
            } else if (pointDistance > targetDistance) {
                closestGreaterIndex = i;
                nextClosestDistance = pointDistance;
                break;

            }
        }

        // With a target of 0, vertex 1 is already past it and the loop stops at once. The first
        // difference is then 0, so vertex 1 is returned rather than the start point.
        double firstDifference = Math.abs(closestDistance - targetDistance);
        double secondDifference = Math.abs(nextClosestDistance - targetDistance);
        double minDifference = Math.min(firstDifference, secondDifference);
        // A one-point path has no vertex 1, so its only point is returned.
        if (path.size() == 1) {
            return path.get(0);
        } else if (minDifference == firstDifference) {
            return path.get(closestIndex);

        } else {
            return path.get(closestGreaterIndex);
        }
    }

    @Override
    public void onDirectionsResponseError(String routeError) {
        // The activity is checked because the fragment may be detached by the time the error
        // arrives.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Search Failed");
                    builder.setMessage("We could not complete the route search at this time. Please try again.");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            });
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline) {

        List<LatLng> selectedPath = polyline.getPoints();
        // The clicked route becomes the route used by the next search.
        FuelPriceSearchHelper.Companion.getInstance().setSelectedRoute(selectedPath);
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();

        // All labels are rebuilt so that only the clicked route's label takes the blue style. The
        // placement call runs before the style is set here, so these styles override the ones it
        // sets.
        for (int i = 0; i < polylines.size(); i++) {
            Polyline polylineToStyle = polylines.get(i);
            Route route = routingController.getDirectionsResponse().getRoutes()[i];

            LatLng pathMarkerPoint = getLatLngForMarkerOnPolyline(polylineToStyle.getPoints(), i);

            if (polylineToStyle.equals(polyline)) {
                polylineToStyle.setColor(getResources().getColor(R.color.routing_blue));
                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                iconFactory.setColor(getResources().getColor(R.color.routing_blue));
                polylineToStyle.setZIndex(2F);
            } else {
                polylineToStyle.setColor(getResources().getColor(R.color.routing_unselected_blue));
                iconFactory.setStyle(IconGenerator.STYLE_DEFAULT);
                polylineToStyle.setZIndex(1F);
            }

            markers.add(mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(route.getTravelTime())))
                    .position(pathMarkerPoint)
                    .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV())));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean activityBackPressed() {
        return true;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker's index is also its polyline's index, because both lists are filled in the same
        // loop.
        int polylineIndex = markers.indexOf(marker);
        onPolylineClick(polylines.get(polylineIndex));
        return true;
    }

    @Override
    protected void handleRequest(int requestCode) {
        // Code 555 opens the next fragment, 666 draws the routes and 777 shows the failure dialog.
        // Any other code is ignored.
        if (requestCode == 555) {
            fragmentListener.addFragment(MapListSwitchableMasterFragment.newInstance(mMap.getCameraPosition()));
        } else if (requestCode == 666) {
            drawRoutesOnMap();
        } else if (requestCode == 777) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Search Failed");
            builder.setMessage("We could not complete the route search at this time. Please try again.");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }
}
