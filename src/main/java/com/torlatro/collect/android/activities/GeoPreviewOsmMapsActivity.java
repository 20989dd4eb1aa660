/*
 * Shows a captured location on an osmdroid map as a single point, an open trace or a closed shape,
 * chosen by which intent extra is present. The map and basemap are set up in onCreate before the
 * extras are read, and overlays are added right away. Camera moves are posted to run a short time
 * later, after onCreate has returned. Without a recognized extra the activity finishes.
 */
package com.torlatro.collect.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torlatro.collect.android.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.spatial.MapHelper;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Displays the location data captured by an element in an osm map.
 */
public class GeoPreviewOsmMapsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.torlatro.collect.android.R.layout.geo_preview_osm_layout);
        setTitle(Collect.getCurrentWorkspaceName());

        MapView osmMap = (MapView) findViewById(com.torlatro.collect.android.R.id.osm_map_preview);
        // Pinch zoom and the built-in zoom buttons both stay enabled for the preview.
        osmMap.setMultiTouchControls(true);
        osmMap.setBuiltInZoomControls(true);

        MapHelper mapHelper = new MapHelper(this, osmMap, null);
        mapHelper.setBasemap();

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // Extras are tested in the order "gp", "gt", "gs", the same names the Google map
            // preview reads, and only the first one present is drawn.
            if (intent.hasExtra("gp")) {
                double[] geoPoint = intent.getDoubleArrayExtra("gp");
                // Index 0 is latitude and index 1 is longitude.
                GeoPoint point = new GeoPoint(geoPoint[0], geoPoint[1]);

                Marker startMarker = new Marker(osmMap);
                startMarker.setPosition(point);
                startMarker.setIcon(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.ic_place_black_36dp));
                osmMap.getOverlays().add(startMarker);
                // Redraws so the new marker shows before the delayed zoom runs.
                osmMap.invalidate();

                Handler handler = new Handler();
                // The zoom to 16 and the centering run 200 ms later, outside onCreate.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        osmMap.getController().setZoom(16);
                        osmMap.getController().setCenter(point);
                        osmMap.invalidate();
                    }
                }, 200);
            } else if (intent.hasExtra("gt")) {
                String geoTracePoints = intent.getStringExtra("gt");
                List<GeoPoint> pointsList = createPointsList(geoTracePoints);
                drawTrace(osmMap, pointsList, false);
            } else if (intent.hasExtra("gs")) {
                String geoShapePoints = intent.getStringExtra("gs");
                List<GeoPoint> pointsList = createPointsList(geoShapePoints);
                drawTrace(osmMap, pointsList, true);
            } else {
                finish();
                return;
            }

            findViewById(R.id.return_button).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    finish();
                }
            });

        } else {
            finish();
        }
    }

    /**
     * Adds one marker per point, then a red polyline through the points, then fits the view to all
     * of them.
     */
    private void drawTrace(MapView osmMap, List<GeoPoint> pointsList, boolean closeShape) {
        for (GeoPoint point : pointsList) {
            Marker startMarker = new Marker(osmMap);
            startMarker.setPosition(point);
            startMarker.setIcon(getApplicationContext().getResources().getDrawable(
                    R.drawable.ic_place_black_36dp));
            // Anchor (0.5, 1.0) places the bottom middle of the pin image on the point, so the
            // pin's tip marks the location.
            startMarker.setAnchor(0.5f, 1.0f);
            osmMap.getOverlays().add(startMarker);
        }

        // For a shape the first point is appended as the last, so the polyline returns to its
        // start: A, B, C becomes A, B, C, A. This runs after the markers are added, so no second
        // marker lands on the start point.
        if (closeShape && !pointsList.isEmpty()) {
            pointsList.add(pointsList.get(0));
        }

        Polyline polyline = new Polyline();
        polyline.setColor(Color.RED);
        polyline.setPoints(pointsList);
        // Stroke width is 5 pixels.
        polyline.getPaint().setStrokeWidth(5);
        osmMap.getOverlays().add(polyline);
        osmMap.invalidate();

        zoomToBounds(osmMap, pointsList);
    }

    @SuppressWarnings("checkstyle:DefaultComesLast")
    private List<GeoPoint> createPointsList(String points) {
        List<GeoPoint> pointsList = new ArrayList<>();

        if (StringUtils.isNotBlank(points)) {
            String[] pointsString = points.replace("; ", ";").split(";");
            for (String point : pointsString) {
                String[] pointParams = point.split(" ");

                double[] coordinates = new double[4];
                for (int i = 0; i < 3; i++) {
                    String splitPoint = pointParams[i].replace(" ", "");

                    switch (i) {
                        case 0: // Latitude.
                            coordinates[0] = Double.parseDouble(splitPoint);
                            break;
                        case 1: // Longitude.
                            coordinates[1] = Double.parseDouble(splitPoint);
                            break;
                        case 2: // Altitude.
                            coordinates[2] = Double.parseDouble(splitPoint);
                            break;
                        default:
                            break;
                    }
                }

                GeoPoint geoPoint = new GeoPoint(coordinates[0], coordinates[1], coordinates[2]);
                pointsList.add(geoPoint);
            }
        }
        return pointsList;
    }

    private void zoomToBounds(MapView osmMap, List<GeoPoint> geoPoints) {
        // Zooms out to level 4 first, so the map shows a wide area until the fitted zoom runs.
        osmMap.getController().setZoom(4);
        osmMap.invalidate();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starting at the extremes lets the first point set all four bounds.
                double minLat = Double.MAX_VALUE;
                double maxLat = -Double.MAX_VALUE;
                double minLon = Double.MAX_VALUE;
                double maxLon = -Double.MAX_VALUE;
                for (GeoPoint geoPoint : geoPoints) {
                    if (geoPoint.getLatitude() < minLat) {
                        minLat = geoPoint.getLatitude();
                    }
                    if (geoPoint.getLatitude() > maxLat) {
                        maxLat = geoPoint.getLatitude();
                    }
                    if (geoPoint.getLongitude() < minLon) {
                        minLon = geoPoint.getLongitude();
                    }
                    if (geoPoint.getLongitude() > maxLon) {
                        maxLon = geoPoint.getLongitude();
                    }
                }
                // BoundingBox takes north, east, south, west; points (10, 20) and (12, 18) give
                // north 12, east 20, south 10, west 18.
                BoundingBox bounds = new BoundingBox(maxLat, maxLon, minLat, minLon);
                // false makes the zoom jump to the box without animation.
                osmMap.zoomToBoundingBox(bounds, false);
                osmMap.invalidate();
            }
        }, 100);

        osmMap.invalidate();
    }
}
