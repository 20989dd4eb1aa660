package org.raltalor.collect.android.spatial;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

/**
 * The base map layer of a map screen: Google's road map, or on an osmdroid map the given tile
 * source (OpenStreetMap's standard tiles when none is given).
 */
public class MapHelper {
    private final GoogleMap googleMap;
    private final MapView osmMap;
    private final ITileSource tileSource;

    public MapHelper(Context context, GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.osmMap = null;
        this.tileSource = null;
    }

    public MapHelper(Context context, MapView osmMap, ITileSource tileSource) {
        this.googleMap = null;
        this.osmMap = osmMap;
        this.tileSource = tileSource != null ? tileSource : TileSourceFactory.DEFAULT_TILE_SOURCE;
    }

    public void setBasemap() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            osmMap.setTileSource(tileSource);
        }
    }
}
