/*
 * Drives place-name autocomplete on an AutoCompleteTextView using the Google Places GeoDataApi.
 * Once the text reaches the view's threshold, it sends a prediction request limited to the host's
 * bounds. The prediction callback copies the results into PlaceAutocomplete items and installs
 * them as a fresh adapter. Tapping an item asks for that place's details, and the details callback
 * hands its LatLng to the host through PlaceSuggestionsInterface. The host owns the context, the
 * PlacesApiClient and the bounds, and prediction requests are skipped until its GoogleApiClient
 * reports connected.
 */
package br.com.renretra.yonbike.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import br.com.renretra.yonbike.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaceSuggestionsController implements TextWatcher, AdapterView.OnItemClickListener {

    private PlaceSuggestionsInterface placeSuggestionsInterface;
    private AutoCompleteTextView autoCompleteTextView;

    /**
     * Registers itself on the view right away, so suggestions work as soon as the controller
     * exists, with no further setup call.
     */
    public PlaceSuggestionsController(AutoCompleteTextView autoCompleteTextView,
                                      PlaceSuggestionsInterface placeSuggestionsInterface) {
        super();
        this.autoCompleteTextView = autoCompleteTextView;
        this.placeSuggestionsInterface = placeSuggestionsInterface;

        autoCompleteTextView.addTextChangedListener(this);
        autoCompleteTextView.setOnItemClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Bounds are read on every edit, so a change in the host's area applies to the next
        // keystroke.
        LatLngBounds suggestionsBounds = placeSuggestionsInterface.getSuggestionsBounds();

        // All four conditions must hold. With a threshold of 2, typing "a" sends nothing while
        // "ab" sends a request, and a disconnected client or null bounds also skips it silently.
        if (s != null && s.length() >= autoCompleteTextView.getThreshold() &&
                getApiClient() != null && getApiClient().isConnected() &&
                suggestionsBounds != null) {
            requestPlacePredictions(s.toString(), suggestionsBounds);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the adapter installed by updateAutocompleteAdapter, whose entries are
        // PlaceAutocomplete, so the cast matches what that method puts in.
        final PlaceAutocomplete item = (PlaceAutocomplete) parent.getAdapter().getItem(position);
        // The request is asynchronous; the toast below gives feedback until PlaceDetailsCallback
        // delivers the position.
        requestPlaceDetails(item.placeId);

        ApplicationHelper.toast(placeSuggestionsInterface.getContext(), R.string.fragment_fence_location_place_details_request_started_feedback);

        ApplicationHelper.hideKeyboard(placeSuggestionsInterface.getContext(), autoCompleteTextView);
    }

    private void requestPlacePredictions(String constraint, LatLngBounds suggestionsBounds) {
        // The final null argument applies no autocomplete filter, so any kind of place within the
        // bounds may be suggested.
        PendingResult<AutocompletePredictionBuffer> results =
                Places.GeoDataApi
                        .getAutocompletePredictions(getApiClient(), constraint,
                                suggestionsBounds, null);

        results.setResultCallback(new PlacePredictionsCallback());
    }

    private void requestPlaceDetails(String placeId) {
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                .getPlaceById(getApiClient(), placeId);

        placeResult.setResultCallback(new PlaceDetailsCallback());
    }

    /**
     * A new adapter is created for each result set, replacing the previous suggestions rather than
     * adding to them.
     */
    private void updateAutocompleteAdapter(ArrayList resultList) {
        ArrayAdapter<PlaceAutocomplete> adapter =
                new ArrayAdapter<PlaceAutocomplete>(placeSuggestionsInterface.getContext(),
                        R.layout.support_simple_spinner_dropdown_item,
                        resultList);

        autoCompleteTextView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public GoogleApiClient getApiClient() {
        return placeSuggestionsInterface.getPlacesApiClient().getGoogleApiClient();
    }

    /**
     * Runs when the prediction request completes and either fills the dropdown or shows an error
     * toast.
     */
    private class PlacePredictionsCallback implements ResultCallback<AutocompletePredictionBuffer> {
        @Override
        public void onResult(@NonNull AutocompletePredictionBuffer autocompletePredictions) {
            if (autocompletePredictions.getStatus().isSuccess()) {
                Log.d(getClass().getSimpleName(), "Place predictions received!");
                Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                // Capacity is taken from the buffer count, so the list holds all predictions
                // without growing.
                ArrayList resultList = new ArrayList(autocompletePredictions.getCount());
                while (iterator.hasNext()) {
                    AutocompletePrediction prediction = iterator.next();
                    Log.d(getClass().getSimpleName(), prediction.getDescription());

                    // Only the id and description are copied out, so the data stays usable after
                    // the buffer is released below.
                    resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription()));
                }

                updateAutocompleteAdapter(resultList);
            } else {
                ApplicationHelper.toast(placeSuggestionsInterface.getContext(), R.string.fragment_fence_location_place_predictions_error);
            }

            // Released on both the success and the error path, after every prediction has been
            // read.
            autocompletePredictions.release();
        }
    }

    /**
     * Holds what the dropdown needs from a prediction: the id for the details request and the text
     * to show.
     */
    private class PlaceAutocomplete {

        public final String placeId;
        public final String description;

        public PlaceAutocomplete(String placeId, String description) {
            this.placeId = placeId;
            this.description = description;
        }

        /**
         * ArrayAdapter renders each row from toString, and AutoCompleteTextView uses it for the
         * text placed in the field on selection, so returning description makes both show the
         * place name.
         */
        @Override
        public String toString() {
            return description;
        }
    }

    private class PlaceDetailsCallback implements ResultCallback<PlaceBuffer> {
        @Override
        public void onResult(@NonNull PlaceBuffer places) {
            if (places.getStatus().isSuccess()) {
                // The request was for one id, so the first entry is the requested place; its
                // position is passed on before the buffer is released below.
                Place place = places.get(0);
                placeSuggestionsInterface.onPlaceSelected(place.getLatLng());
            } else {
                ApplicationHelper.toast(placeSuggestionsInterface.getContext(), R.string.fragment_fence_location_place_details_error);
            }

            places.release();
        }
    }

    /**
     * Implemented by the host screen, which supplies the client, context and search bounds and
     * receives the chosen position.
     */
    public interface PlaceSuggestionsInterface {

        PlacesApiClient getPlacesApiClient();

        void onPlaceSelected(LatLng latLng);

        Context getContext();

        LatLngBounds getSuggestionsBounds();
    }


}
