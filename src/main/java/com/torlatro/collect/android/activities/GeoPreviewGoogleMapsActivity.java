/*
 * Shows a captured location on a Google map as a single point, an open trace or a closed shape,
 * chosen by which intent extra is present. onCreate parses the extra into fields and requests the
 * map asynchronously. onMapReady later reads those fields to draw markers and lines and to move
 * the camera. Without a recognized extra the activity finishes instead of showing a map.
 */
package com.torlatro.collect.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.torlatro.collect.android.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.spatial.MapHelper;

/**
 * Displays the location data captured by an element in a google maps SDK map.
 */
public class GeoPreviewGoogleMapsActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Points of a trace or shape; stays null for a single point.
     */
    private List<LatLng> shapePoints;
    /**
     * The single point from the "gp" extra; null when a trace or shape was passed.
     */
    private LatLng latLng;
    /**
     * True for a shape, which is drawn as a polygon; false for a trace, which is drawn as a
     * polyline.
     */
    private boolean closeShape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.torlatro.collect.android.R.layout.geo_preview_google_layout);
        setTitle(Collect.getCurrentWorkspaceName());

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {

            // Extras are checked in the order "gp", "gt", "gs", so only the first one present is
            // used.
            if (intent.hasExtra("gp")) {
                double[] geoPoint = intent.getDoubleArrayExtra("gp");
                // The double array holds latitude at index 0 and longitude at index 1.
                latLng = new LatLng(geoPoint[0], geoPoint[1]);
            } else if (intent.hasExtra("gt")) {
                String geoTracePoints = intent.getStringExtra("gt");
                shapePoints = createPointsList(geoTracePoints);
                closeShape = false;
            } else if (intent.hasExtra("gs")) {
                String geoShapePoints = intent.getStringExtra("gs");
                shapePoints = createPointsList(geoShapePoints);
                closeShape = true;
            } else {
                finish();
                return;
            }

            SupportMapFragment mapFragment = (SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(com.torlatro.collect.android.R.id.g_map_preview);
            // onMapReady runs once the map is available, after the fields above have been set.
            mapFragment.getMapAsync(this);
            findViewById(R.id.return_button).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    finish();
                }
            });

        } else {
            finish();
        }
    }

    @SuppressWarnings("checkstyle:DefaultComesLast")
    private List<LatLng> createPointsList(String points) {
        List<LatLng> pointsList = new ArrayList<>();

        if (StringUtils.isNotBlank(points)) {
            // Dropping the space after each semicolon makes every point start with its latitude,
            // so split(" ") puts the latitude at index 0.
            String[] pointsString = points.replace("; ", ";").split(";");
            for (String point : pointsString) {
                String[] pointParams = point.split(" ");

                double[] coordinates = new double[4];
                // Only latitude and longitude are read; any further tokens, such as altitude, are
                // ignored.
                for (int i = 0; i < 2; i++) {
                    String splitPoint = pointParams[i].replace(" ", "");

                    switch (i) {
                        case 0: // Latitude.
                            coordinates[0] = Double.parseDouble(splitPoint);
                            break;
                        case 1: // Longitude.
                            coordinates[1] = Double.parseDouble(splitPoint);
                            break;
                        default:
                            break;
                    }
                }

                LatLng latLngPoint = new LatLng(coordinates[0], coordinates[1]);
                pointsList.add(latLngPoint);
            }
        }
        return pointsList;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapHelper mapHelper = new MapHelper(this, googleMap);
        mapHelper.setBasemap();

        if (latLng != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            Marker marker = googleMap.addMarker(markerOptions);
            LatLng position = marker.getPosition();
            // Zoom level 16 centers closely on the single marker.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 16);
            googleMap.animateCamera(update);
        } else if (shapePoints != null) {
            if (closeShape) {
                // The map closes a polygon itself, so the shape joins the last point back to the
                // first without repeating it.
                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.strokeColor(Color.RED);
                // zIndex 1 draws the outline above overlays left at the default zIndex of 0.
                polygonOptions.zIndex(1.0f);

                for (LatLng point : shapePoints) {
                    polygonOptions.add(point);
                    googleMap.addMarker(new MarkerOptions().position(point));
                }
                googleMap.addPolygon(polygonOptions).setPoints(shapePoints);
            } else {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.color(Color.RED);
                polylineOptions.zIndex(1.0f);

                for (LatLng point : shapePoints) {
                    polylineOptions.add(point);
                    googleMap.addMarker(new MarkerOptions().position(point));
                }
                googleMap.addPolyline(polylineOptions).setPoints(shapePoints);
            }
            // LatLngBounds.Builder.build fails when it has no points, so an empty shape gets no
            // zoom.
            if (!shapePoints.isEmpty()) {
                zoomToBounds(googleMap, shapePoints);
            }
        }
    }

    private void zoomToBounds(GoogleMap googleMap, List<LatLng> shapePoints) {
        // The camera move runs 100 ms later on this thread's looper, which gives the map view time
        // to be laid out; newLatLngBounds needs the map's size.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng marker : shapePoints) {
                    builder.include(marker);
                }
                LatLngBounds bounds = builder.build();
                // Padding in pixels kept between the bounds and the map edges.
                int padding = 200;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                googleMap.animateCamera(cu);
            }
        }, 100);
    }
}
