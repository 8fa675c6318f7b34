// Stand-in for Google Play services Places: an autocomplete filter (the app passes none; the
// stand-in applies none).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
