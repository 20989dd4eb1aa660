/*
 * Holds the MAPS_RECEIVE permission name as a nested string constant.
 */
package com.torlatro.collect.android;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE="com.torlatro.collect.android.permission.MAPS_RECEIVE";
    }


}
