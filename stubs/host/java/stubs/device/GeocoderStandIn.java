/*
 * Stand-in for the device's geocoding service, which Robolectric lacks: a Robolectric shadow of
 * Geocoder that finds, by name, the places a test or the start command adds. Register it with
 * @Config(shadows = GeocoderStandIn.class).
 */
package stubs.device;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    private static final List<Address> PLACES = new ArrayList<>();

    public static void addPlace(String name, double latitude, double longitude) {
        Address place = new Address(Locale.getDefault());
        place.setFeatureName(name);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        PLACES.add(place);
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * The places whose name holds the one asked for, at most maxResults, to the listener.
     */
    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            if (found.size() < maxResults && place.getFeatureName().toLowerCase(Locale.ROOT).contains(locationName.toLowerCase(Locale.ROOT))) {
                found.add(place);
            }
        }
        listener.onGeocode(found);
    }
}
