// Stand-in for Google Play services Places: autocomplete and place details, answered from the
// place list in Places. A prediction matches when every word of the query is in its "name,
// address" text (ignoring case and accents) and, when bounds are given, the place lies inside
// them; at most 5 are returned, in list order. Results reach the callback on the main looper.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GeoDataApi {

    private static final int MAX_PREDICTIONS = 5;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        checkApi(client);
        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        if (!client.isConnected()) {
            return new PendingResult<AutocompletePredictionBuffer>(
                    new AutocompletePredictionBuffer(new Status(Status.API_NOT_CONNECTED), predictions));
        }
        String[] terms = normalize(query).trim().split("\\s+");
        for (Place place : Places.PLACES) {
            if (predictions.size() == MAX_PREDICTIONS) {
                break;
            }
            String description = place.getName() + ", " + place.getAddress();
            if ((bounds == null || bounds.contains(place.getLatLng())) && containsAll(normalize(description), terms)) {
                predictions.add(new AutocompletePrediction(place.getId(), description));
            }
        }
        return new PendingResult<AutocompletePredictionBuffer>(
                new AutocompletePredictionBuffer(new Status(Status.SUCCESS), predictions));
    }

    /** Success only when every id is a known place. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        checkApi(client);
        List<Place> found = new ArrayList<Place>();
        if (!client.isConnected()) {
            return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(Status.API_NOT_CONNECTED), found));
        }
        for (String placeId : placeIds) {
            for (Place place : Places.PLACES) {
                if (place.getId().equals(placeId)) {
                    found.add(place);
                }
            }
        }
        Status status = new Status(found.size() == placeIds.length ? Status.SUCCESS : Status.ERROR);
        return new PendingResult<PlaceBuffer>(new PlaceBuffer(status, found));
    }

    private static void checkApi(GoogleApiClient client) {
        if (!client.hasApi(Places.GEO_DATA_API)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use the Places.GEO_DATA_API");
        }
    }

    private static boolean containsAll(String text, String[] terms) {
        for (String term : terms) {
            if (!text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
