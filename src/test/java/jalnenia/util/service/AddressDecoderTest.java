/*
 * Checks AddressDecoder against a Geocoder shadow seeded with three places before each test. It
 * first uses the blocking lookups for addresses and locations, then the callback forms, where both
 * a decoder-wide listener and a per-call callback can receive the same result.
 */
package jalnenia.util.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;
import android.location.Location;

import com.lormelin.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.device.GeocoderStandIn;

@Config(shadows = GeocoderStandIn.class)
public class AddressDecoderTest extends AppTestBase {

    /**
     * Receives either the list passed to onSuccess or the Throwable passed to onFailure, in
     * arrival order.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void places() {
        GeocoderStandIn.addPlace("Praha, hlavní nádraží", 50.0831, 14.4353);
        GeocoderStandIn.addPlace("Praha, Vinohrady", 50.0755, 14.4378);
        GeocoderStandIn.addPlace("Brno", 49.1951, 16.6068);
    }

    private <T> AddressDecoder.Callback<T> record() {
        return new AddressDecoder.Callback<T>() {
            @Override
            public void onSuccess(T found) {
                results.add(found);
            }

            @Override
            public void onFailure(Throwable t) {
                results.add(t);
            }
        };
    }

    @Test
    public void placeNamesBecomeAddressesAndLocations() throws Exception {
        AddressDecoder decoder = new AddressDecoder(app);

        // "praha" matches both Praha entries regardless of case, and the limit of 5 doesn't cut
        // them.
        List<Address> addresses = decoder.getAddressList("praha", 5);
        assertEquals(2, addresses.size());
        assertEquals("Praha, Vinohrady", addresses.get(1).getFeatureName());
        List<Location> locations = decoder.getLocationList("brno", 1);
        // The Location carries the coordinates the place was seeded with.
        assertEquals(49.1951, locations.get(0).getLatitude(), 1e-6);
        assertEquals(16.6068, locations.get(0).getLongitude(), 1e-6);
        // An empty name gives null rather than an empty list.
        assertNull(decoder.getAddressList("", 1));

        decoder.setAddressListListener(record());
        // Both the listener set on the decoder and this call's callback receive the result, hence
        // two entries. The limit of 1 leaves one address, and the two lists are equal.
        decoder.getAddressList("praha", 1, record());
        waitFor("address callbacks", () -> results.size() == 2);
        assertEquals(1, ((List<?>) results.get(0)).size());
        assertEquals(results.get(0), results.get(1));

        results.clear();
        decoder.getLocationList("Ostrava", 3, record());
        waitFor("location callback", () -> results.size() == 1);
        // An unknown place arrives as a success with an empty list, not as a failure.
        assertEquals(0, ((List<?>) results.get(0)).size());
    }
}
