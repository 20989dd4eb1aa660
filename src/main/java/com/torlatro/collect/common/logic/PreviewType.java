/*
 * Six preview kinds: three media types and three geometry types.
 */
package com.torlatro.collect.common.logic;

public enum PreviewType {
    IMAGE,
    AUDIO,
    VIDEO,
    GEOPOINT,
    GEOSHAPE,
    GEOTRACE
}
