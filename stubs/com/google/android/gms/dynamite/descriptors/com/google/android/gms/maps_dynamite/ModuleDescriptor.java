// Stand-in for the descriptor of Google Play services' maps module (the host is not on this
// machine): it tells DynamiteModule that the module is in the app itself, so the maps client loads
// com.google.android.gms.maps.internal.CreatorImpl from the app's class loader.
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.maps_dynamite;

public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.maps_dynamite";
    public static final int MODULE_VERSION = 1;
}
