/*
 * Replaces Geocoder.getFromLocation under Robolectric, so no real lookup is made. Any coordinates
 * resolve to a single address that echoes the latitude and longitude and carries the country code
 * held in countryCode.
 */
package com.lanvanix.swappyapp.swappy;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Plays the geocoding service: every place lies in the country set here. */
@Implements(Geocoder.class)
public class CountryGeocoder {

    /**
     * Static, so a value set here holds for every later lookup until it is set again.
     */
    public static String countryCode = "US";

    /**
     * maxResults is not consulted: the list always holds exactly one address.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.US);
        address.setCountryCode(countryCode);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}
