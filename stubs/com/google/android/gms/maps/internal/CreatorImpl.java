// Stand-in for the maps module that Google Play services hosts (not on this machine). The real
// play-services-maps client loads this class by name and talks to it through its delegate
// interfaces; here each delegate is a small proxy over StandInMapView, a plain view that keeps
// the markers and polylines the app adds, follows the camera moves and turns taps into the map's
// marker, polyline and map click callbacks. Only what the app calls does anything.
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class CreatorImpl extends Binder {

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return proxy(zzf.class, new Handled() {
            Object call(String name, Object[] a) {
                switch (name) {
                    case "zze": return proxy(ICameraUpdateFactoryDelegate.class, new Handled() {
                        Object call(String name, Object[] a) { return ObjectWrapper.wrap(new Object[]{name, a}); }
                    });
                    case "zzj": return proxy(com.google.android.gms.internal.maps.zzi.class, new Handled() {
                        Object call(String name, Object[] a) { return ObjectWrapper.wrap(a != null && a.length == 1 && a[0] instanceof Bitmap ? a[0] : null); }
                    });
                    case "zzf": return mapFragment((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    default: return null;
                }
            }
        });
    }

    /** A fragment's map; a view created again (back from the back stack) is a new, empty map that the app fills again. */
    private static IMapFragmentDelegate mapFragment(final Context context) {
        final StandInMapView[] view = {new StandInMapView(context)};
        return proxy(IMapFragmentDelegate.class, new Handled() {
            Object call(String name, final Object[] a) {
                final IGoogleMapDelegate map = view[0].delegate;
                switch (name) {
                    case "onCreateView":
                        if (view[0].getParent() != null) {
                            StandInMapView old = view[0];
                            view[0] = new StandInMapView(context);
                            view[0].camera = old.camera;
                        }
                        return ObjectWrapper.wrap(view[0]);
                    case "getMap": return map;
                    case "isReady": return true;
                    case "getMapAsync":
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try { ((zzar) a[0]).zzb(view[0].delegate); } catch (android.os.RemoteException e) { throw new IllegalStateException(e); }
                            }
                        });
                        return null;
                    default: return null;
                }
            }
        });
    }

    /** The map: what is on it, where the camera is, and who hears taps. */
    public static class StandInMapView extends View {
        public final List<MarkerOptions> markers = new ArrayList<>();
        public final List<Line> polylines = new ArrayList<>();
        private final List<Object> markerDelegates = new ArrayList<>();
        private final List<Object> polylineDelegates = new ArrayList<>();
        public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
        public boolean myLocationEnabled;
        private zzat markerClick;
        private zzal mapClick;
        private zzbh polylineClick;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final IGoogleMapDelegate delegate;

        StandInMapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
            delegate = proxy(IGoogleMapDelegate.class, new Handled() {
                Object call(String name, Object[] a) throws Exception {
                    switch (name) {
                        case "addMarker": return addMarker((MarkerOptions) a[0]);
                        case "addPolyline": return addPolyline((PolylineOptions) a[0]);
                        case "moveCamera": case "animateCamera": case "animateCameraWithCallback":
                        case "animateCameraWithDurationAndCallback":
                            move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) a[0])); return null;
                        case "getCameraPosition": return camera;
                        case "setMyLocationEnabled": myLocationEnabled = (Boolean) a[0]; return null;
                        case "isMyLocationEnabled": return myLocationEnabled;
                        case "setOnMarkerClickListener": markerClick = (zzat) a[0]; return null;
                        case "setOnMapClickListener": mapClick = (zzal) a[0]; return null;
                        case "setOnPolylineClickListener": polylineClick = (zzbh) a[0]; return null;
                        case "getUiSettings": return proxy(IUiSettingsDelegate.class, new Handled());
                        case "clear": markers.clear(); markerDelegates.clear(); polylines.clear(); polylineDelegates.clear(); invalidate(); return null;
                        default: return null;
                    }
                }
            });
        }

        private Object addMarker(final MarkerOptions options) {
            Object d = proxy(com.google.android.gms.internal.maps.zzx.class, new Handled() {
                Object call(String name, Object[] a) {
                    int i = markerDelegates.indexOf(self);
                    switch (name) {
                        case "zzi": return options.getPosition();
                        case "zzn": if (i >= 0) { markers.remove(i); markerDelegates.remove(i); invalidate(); } return null;
                        case "zzu": options.position((LatLng) a[0]); invalidate(); return null;
                        case "zzA": options.zIndex((Float) a[0]); invalidate(); return null;
                        case "zzj": return "m" + System.identityHashCode(self);
                        case "zzg": return System.identityHashCode(self);
                        case "zzC": return a[0] == self;
                        default: return null;
                    }
                }
            });
            markers.add(options);
            markerDelegates.add(d);
            invalidate();
            return d;
        }

        private Object addPolyline(PolylineOptions options) {
            final Line line = new Line(new ArrayList<>(options.getPoints()), options.getColor(), options.getZIndex(), options.isClickable());
            Object d = proxy(com.google.android.gms.internal.maps.zzad.class, new Handled() {
                Object call(String name, Object[] a) {
                    int i = polylineDelegates.indexOf(self);
                    switch (name) {
                        case "zzn": return line.points;
                        case "zzv": line.points.clear(); line.points.addAll((List<LatLng>) a[0]); invalidate(); return null;
                        case "zzq": line.color = (Integer) a[0]; invalidate(); return null;
                        case "zzf": return line.color;
                        case "zzA": line.zIndex = (Float) a[0]; invalidate(); return null;
                        case "zzd": return line.zIndex;
                        case "zzo": if (i >= 0) { polylines.remove(i); polylineDelegates.remove(i); invalidate(); } return null;
                        case "zzl": return "pl" + System.identityHashCode(self);
                        case "zzh": return System.identityHashCode(self);
                        case "zzB": return a[0] == self;
                        default: return null;
                    }
                }
            });
            polylines.add(line);
            polylineDelegates.add(d);
            invalidate();
            return d;
        }

        /** A camera update made by the CameraUpdateFactory delegate above: {method name, arguments}. */
        private void move(Object[] update) {
            String name = (String) update[0];
            Object[] a = (Object[]) update[1];
            switch (name) {
                case "newCameraPosition": camera = (CameraPosition) a[0]; break;
                case "newLatLng": camera = CameraPosition.fromLatLngZoom((LatLng) a[0], camera.zoom); break;
                case "newLatLngZoom": camera = CameraPosition.fromLatLngZoom((LatLng) a[0], (Float) a[1]); break;
                case "zoomTo": camera = CameraPosition.fromLatLngZoom(camera.target, (Float) a[0]); break;
                // Here zoomIn and zoomOut add or subtract 1 with no bound, unlike the Maps SDK,
                // which keeps the zoom within the map's minimum and maximum.
                case "zoomIn": camera = CameraPosition.fromLatLngZoom(camera.target, camera.zoom + 1); break;
                case "zoomOut": camera = CameraPosition.fromLatLngZoom(camera.target, camera.zoom - 1); break;
                case "newLatLngBounds": case "newLatLngBoundsWithSize": {
                    LatLngBounds b = (LatLngBounds) a[0];
                    int padding = (Integer) a[a.length - 1];
                    // When the view has not been laid out yet, this stub assumes a width of 1080
                    // pixels. The Maps SDK instead throws IllegalStateException for
                    // newLatLngBounds with only a padding before the map has a size. The zoom here
                    // comes from the wider of the two degree spans rather than from a Mercator
                    // fit.
                    int w = Math.max(1, (getWidth() > 0 ? getWidth() : 1080) - 2 * padding);
                    double span = Math.max(b.northeast.longitude - b.southwest.longitude, b.northeast.latitude - b.southwest.latitude);
                    float zoom = span <= 0 ? 15 : (float) Math.min(21, Math.log(w * 360.0 / (256 * span)) / Math.log(2));
                    camera = CameraPosition.fromLatLngZoom(b.getCenter(), zoom);
                    break;
                }
                default: break;
            }
            invalidate();
        }

        private double scale() {
            return 256 * Math.pow(2, camera.zoom) / 360.0;
        }

        /** Where a position is drawn on this view (simple equirectangular projection). */
        public float[] toScreen(LatLng p) {
            return new float[]{(float) (getWidth() / 2.0 + (p.longitude - camera.target.longitude) * scale()),
                    (float) (getHeight() / 2.0 - (p.latitude - camera.target.latitude) * scale())};
        }

        private static Bitmap icon(MarkerOptions m) {
            return m.getIcon() == null ? null : (Bitmap) ObjectWrapper.unwrap(m.getIcon().zza());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStrokeWidth(6);
            for (Line line : polylines) {
                paint.setColor(line.color);
                for (int i = 0; i + 1 < line.points.size(); i++) {
                    float[] p = toScreen(line.points.get(i)), q = toScreen(line.points.get(i + 1));
                    canvas.drawLine(p[0], p[1], q[0], q[1], paint);
                }
            }
            for (MarkerOptions m : markers) {
                float[] p = toScreen(m.getPosition());
                Bitmap b = icon(m);
                if (b != null) {
                    canvas.drawBitmap(b, p[0] - b.getWidth() * m.getAnchorU(), p[1] - b.getHeight() * m.getAnchorV(), null);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p[0], p[1], 12, paint);
                }
            }
        }

        /** A tap hits the top-most pin under it, else a clickable line near it, else the map. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            float x = event.getX(), y = event.getY();
            try {
                int hit = -1;
                for (int i = 0; i < markers.size(); i++) {
                    MarkerOptions m = markers.get(i);
                    float[] p = toScreen(m.getPosition());
                    Bitmap b = icon(m);
                    float w = b != null ? b.getWidth() : 24, h = b != null ? b.getHeight() : 24;
                    float left = p[0] - w * m.getAnchorU(), top = p[1] - h * m.getAnchorV();
                    if (x >= left && x <= left + w && y >= top && y <= top + h
                            && (hit < 0 || m.getZIndex() >= markers.get(hit).getZIndex())) {
                        hit = i;
                    }
                }
                if (hit >= 0) {
                    // This stub ignores the listener's answer and does nothing when no listener is
                    // set. In the Maps SDK, a false answer or no listener makes the camera move to
                    // the marker and opens its info window.
                    if (markerClick != null) markerClick.zzb((com.google.android.gms.internal.maps.zzx) markerDelegates.get(hit));
                    return true;
                }
                for (int i = polylines.size() - 1; i >= 0; i--) {
                    List<LatLng> pts = polylines.get(i).points;
                    for (int j = 0; j + 1 < pts.size() && polylines.get(i).clickable; j++) {
                        float[] p = toScreen(pts.get(j)), q = toScreen(pts.get(j + 1));
                        if (distance(x, y, p, q) < 20) {
                            if (polylineClick != null) polylineClick.zzb((com.google.android.gms.internal.maps.zzad) polylineDelegates.get(i));
                            return true;
                        }
                    }
                }
                if (mapClick != null) {
                    mapClick.zzb(new LatLng(camera.target.latitude - (y - getHeight() / 2.0) / scale(),
                            camera.target.longitude + (x - getWidth() / 2.0) / scale()));
                }
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        private static double distance(float x, float y, float[] p, float[] q) {
            double dx = q[0] - p[0], dy = q[1] - p[1], len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - p[0]) * dx + (y - p[1]) * dy) / len));
            return Math.hypot(x - (p[0] + t * dx), y - (p[1] + t * dy));
        }
    }

    /** A line on the map as the app last set it. */
    public static class Line {
        public final List<LatLng> points;
        public int color;
        public float zIndex;
        public final boolean clickable;

        Line(List<LatLng> points, int color, float zIndex, boolean clickable) {
            this.points = points;
            this.color = color;
            this.zIndex = zIndex;
            this.clickable = clickable;
        }
    }

    /** Answers a delegate call by method name; calls it does not name get a zero/false/null. */
    static class Handled implements InvocationHandler {
        Object self;

        Object call(String name, Object[] args) throws Exception {
            return null;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return method.getDeclaringClass().getSimpleName() + "@" + System.identityHashCode(proxy);
                case "asBinder": return null;
                default: break;
            }
            Object result = call(method.getName(), args);
            Class<?> t = method.getReturnType();
            if (result == null && t.isPrimitive() && t != void.class) {
                if (t == boolean.class) return false;
                if (t == float.class) return 0f;
                if (t == double.class) return 0d;
                return t == long.class ? (Object) 0L : (Object) 0;
            }
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handled handler) {
        T p = (T) Proxy.newProxyInstance(CreatorImpl.class.getClassLoader(), new Class<?>[]{type}, handler);
        handler.self = p;
        return p;
    }
}
