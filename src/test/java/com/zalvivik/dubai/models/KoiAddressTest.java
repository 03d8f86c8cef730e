/*
 * Checks how KoiAddress builds its combined address from JSON: parts are trimmed, blank ones
 * dropped and the country left out, and a stored combined address is used unless it is blank.
 */
package com.zalvivik.dubai.models;

import com.zalvivik.dubai.KoiTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(KoiTestRunner.class)
public class KoiAddressTest {

    @Test
    public void combinedAddressJoinsTrimmedNonBlankPartsWithoutCountry() throws Exception {
        // The blank area is dropped and the country is omitted, leaving street and city.
        KoiAddress address = new KoiAddress(new JSONObject("{\"street\":\" Al Wasl Road \",\"area\":\" \",\"city\":\"Dubai\",\"country\":\"UAE\"}"));
        assertEquals("Al Wasl Road, Dubai", address.getCombinedAddress());
        // With no parts at all the result is an empty string.
        assertEquals("", new KoiAddress(new JSONObject("{}")).getCombinedAddress());
    }

    @Test
    public void storedCombinedAddressWins() throws Exception {
        KoiAddress address = new KoiAddress(new JSONObject("{\"street\":\"Bay Avenue\",\"city\":\"Dubai\"}"));
        address.setCombinedAddress("Bay Avenue, Business Bay, Dubai");
        assertEquals("Bay Avenue, Business Bay, Dubai", address.getCombinedAddress());
        // A blank stored value does not count, so the address is built from its parts again.
        address.setCombinedAddress(" ");
        assertEquals("Bay Avenue, Dubai", address.getCombinedAddress());
    }
}
