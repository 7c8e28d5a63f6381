/*
 * Holds two permission name strings as constants, one for cloud-to-device messages and one for
 * receiving maps.
 */
package com.lanvanix.swappyapp.swappy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvanix.swappyapp.swappy.permission.C2D_MESSAGE";

        public static final String MAPS_RECEIVE="in.wptrafficanalyzer.locationroutemylocationv2.permission.MAPS_RECEIVE";
    }
}
