// Stand-in for Google Play services' Maps API initializer: the in-memory map needs no setting up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
