/*
 * Shows a grid of every YonMarkerIcon value for the yon passed in the intent, with the yon's
 * current icon given to the adapter as the selection. Tapping a different icon asks the API to
 * change the yon's marker. On success, the yon's icon is updated and returned to the caller as a
 * RESULT_OK extra under YON_KEY, and the activity finishes. On failure, a retry dialog repeats the
 * same request, and tapping the already selected icon does nothing.
 */
package br.com.renretra.yonbike.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.MarkersAdapter;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonMarkerIcon;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MarkersActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Used both for the Yon read from the starting intent and for the updated Yon in the result.
	 */
	public static final String YON_KEY = "yon_key";
	public static final int REQUEST_CHANGE_MARKER = 999;
	private Yon yon;
	private GridView markersGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marker);
		hideLoading();
		// The caller must supply a Yon under YON_KEY; its current icon and type configure the
		// adapter below.
		yon = (Yon) getIntent().getSerializableExtra(YON_KEY);
		markersGrid = (GridView) findViewById(R.id.grid_markers);
		
		YonMarkerIcon[] yonMarkerIcons = YonMarkerIcon.values();		
		MarkersAdapter markersAdapter = new MarkersAdapter(this, yonMarkerIcons, yon.getMarkerIconFigure(), yon.type);
		markersGrid.setAdapter(markersAdapter);
		markersGrid.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MarkersAdapter adapter = (MarkersAdapter) markersGrid.getAdapter();
		final YonMarkerIcon marker = adapter.getItem(position);
		// Comparing against the adapter's selection avoids a request when the icon would not
		// change.
		if (adapter.getSelectedMarker() != marker) {
			requestChangeMarker(marker);
		}

	}
	
	private void requestChangeMarker(final YonMarkerIcon marker) {

		showLoading();

		YonBikeApplication.getClient().changeMarker(yon.id, marker.apiName, new retrofit.Callback<Response>() {
			
			@Override
			public void success(Response responseSuccess, Response response) {
				
				// The icon is changed only after the server accepted it, so a failed request
				// leaves the yon and its result untouched.
				yon.markerIconFigure = marker;
				
				setResult(Activity.RESULT_OK, new Intent().putExtra(YON_KEY, yon));
				finish();
			}
			
			@Override
			public void failure(RetrofitError error) {
				hideLoading();
				tryAgain(error, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestChangeMarker(marker);
					}
				});
				
			}
		});

	}

}
