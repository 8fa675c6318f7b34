/*
 * Swaps an ImageView's picture for a drawable resource with a cross-fade. Execute it with the
 * resource id: the bitmap is decoded in the background and a two-layer TransitionDrawable is built
 * from the current picture to the new one. On the UI thread that drawable is set and faded over
 * 500 ms. Without a current picture there is nothing to fade from, so the resource is set
 * directly.
 */
package br.com.renretra.yonbike.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import br.com.renretra.yonbike.YonBikeApplication;

public class ImageViewFadeTask extends AsyncTask<Integer, Void, TransitionDrawable> {

	private ImageView imageView;
	private int drawableRes;

	public ImageViewFadeTask(ImageView imageView) {
		super();
		this.imageView = imageView;
	}

	@Override
	protected TransitionDrawable doInBackground(Integer... params) {
		drawableRes = params[0];
		Log.d(YonBikeApplication.TAG, "DO_IN_BACKGROUND");
		return getTransitionDrawableForResource();
	}

	@Override
	protected void onPostExecute(TransitionDrawable result) {
		if (result != null) {
			imageView.setImageDrawable(result);
			result.startTransition(500);
		} else {
			imageView.setImageResource(drawableRes);
		}

		// Released after use, so the finished task does not hold on to the view.
		imageView = null;
		super.onPostExecute(result);
	}

	public TransitionDrawable getTransitionDrawableForResource() {
		// Create a bitmap from the resource
		Bitmap newImageBitmap = BitmapFactory.decodeResource(
				imageView.getResources(), drawableRes);
		Resources resources = imageView.getResources();

		BitmapDrawable newBitmapDrawable = new BitmapDrawable(resources,
				newImageBitmap);

		return getTransitionDrawableForBitmap(newBitmapDrawable);
	}

	public TransitionDrawable getTransitionDrawableForBitmap(
			Drawable newBitmapDrawable) {
		TransitionDrawable transitionDrawable = null;

		// Get the previous image (it may be a TransitionDrawable)
		Drawable previousImageDrawable = imageView.getDrawable();

		// Get the correct Drawable to use as "first layer"
		if (previousImageDrawable instanceof TransitionDrawable) {
			TransitionDrawable previousTransitionDrawable = (TransitionDrawable) previousImageDrawable;
			// Using the target layer of an earlier fade means repeated fades start from the
			// picture now shown, and transitions never nest.
			previousImageDrawable = previousTransitionDrawable.getDrawable(1);
		}

		// Prepare the Transition
		if (previousImageDrawable != null) {
			Drawable drawable[] = new Drawable[2];
			drawable[0] = previousImageDrawable;
			drawable[1] = newBitmapDrawable;

			transitionDrawable = new TransitionDrawable(drawable);
			// With cross-fade on, the old layer fades out as the new one fades in, rather than the
			// new one being drawn over it.
			transitionDrawable.setCrossFadeEnabled(true);
		}

		return transitionDrawable;
	}

}
