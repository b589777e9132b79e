/*
 * Plain stand-in for the Google Maps SDK (a renderer backed by Google Play services, which
 * Robolectric lacks), so the app's code can run here. Written from this app's callers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * The plain view of the stand-in map: a Web Mercator plane centred on the camera, with the markers
 * drawn at their places (icon anchored at its bottom centre). A tap on a marker shows its info
 * window, a tap on the info window reports an info window click, a tap elsewhere a map click; a long
 * press on a draggable marker drags it until the finger lifts, elsewhere it is a map long click; a
 * scroll pans the camera.
 */
final class MapSurface extends FrameLayout {

    private static final float TILE_DP = 256f;
    private static final float PIN_W_DP = 24f, PIN_H_DP = 36f;

    private final GoogleMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoWindow;
    private Marker infoWindowMarker;
    private Marker dragging;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(229, 227, 223));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker hit = markerAt(e.getX(), e.getY());
                if (hit != null) {
                    MapSurface.this.map.markerClicked(hit);
                } else {
                    MapSurface.this.map.mapClicked(toLatLng(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Marker hit = markerAt(e.getX(), e.getY());
                if (hit != null && hit.isDraggable()) {
                    dragging = hit;
                    MapSurface.this.map.dragStarted(hit);
                } else {
                    MapSurface.this.map.mapLongClicked(toLatLng(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (dragging != null) return false;
                MapSurface.this.map.moveCameraTarget(toLatLng(getWidth() / 2f + dx, getHeight() / 2f + dy));
                positionInfoWindow();
                return true;
            }
        });
        gestures.setIsLongpressEnabled(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.attach(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        map.detach(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragging != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    dragging.setPosition(toLatLng(event.getX(), event.getY()));
                    map.dragged(dragging);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Marker done = dragging;
                    dragging = null;
                    map.dragEnded(done);
                    return true;
                default:
                    return true;
            }
        }
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Shows view as the info window of marker, or removes the info window when marker is null. */
    void showInfoWindow(Marker marker, View view) {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = view;
        infoWindowMarker = marker;
        if (view == null) return;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.infoWindowClicked();
            }
        });
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        positionInfoWindow();
    }

    /** Places the info window above its marker's icon. */
    void positionInfoWindow() {
        if (infoWindow == null || infoWindowMarker == null) return;
        final View view = infoWindow;
        PointF p = toScreen(infoWindowMarker.getPosition());
        float iconHeight = iconRect(infoWindowMarker, p).height();
        int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        view.setTranslationX(p.x - w / 2f);
        view.setTranslationY(p.y - iconHeight - h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        positionInfoWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers()) {
            if (marker.getPosition() == null) continue;
            PointF p = toScreen(marker.getPosition());
            RectF r = iconRect(marker, p);
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (icon != null) {
                canvas.drawBitmap(icon, null, r, paint);
            } else {
                paint.setColor(Color.rgb(234, 67, 53));
                canvas.drawOval(r, paint);
            }
        }
    }

    // ---- projection ----

    private float worldSize() {
        return TILE_DP * getResources().getDisplayMetrics().density * (float) Math.pow(2, map.cameraZoom());
    }

    private static double[] toWorld(LatLng latLng, double size) {
        double x = (latLng.longitude + 180.0) / 360.0 * size;
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latLng.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    PointF toScreen(LatLng latLng) {
        double size = worldSize();
        double[] centre = toWorld(map.cameraTarget(), size);
        double[] point = toWorld(latLng, size);
        return new PointF((float) (point[0] - centre[0] + getWidth() / 2.0),
                (float) (point[1] - centre[1] + getHeight() / 2.0));
    }

    LatLng toLatLng(float screenX, float screenY) {
        double size = worldSize();
        double[] centre = toWorld(map.cameraTarget(), size);
        double x = centre[0] + screenX - getWidth() / 2.0;
        double y = centre[1] + screenY - getHeight() / 2.0;
        double lng = x / size * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    private RectF iconRect(Marker marker, PointF anchor) {
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        float density = getResources().getDisplayMetrics().density;
        float w = icon != null ? icon.getWidth() : PIN_W_DP * density;
        float h = icon != null ? icon.getHeight() : PIN_H_DP * density;
        return new RectF(anchor.x - w / 2f, anchor.y - h, anchor.x + w / 2f, anchor.y);
    }

    /** The topmost marker whose icon covers the point. */
    private Marker markerAt(float x, float y) {
        java.util.List<Marker> markers = map.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() != null && iconRect(marker, toScreen(marker.getPosition())).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }
}
