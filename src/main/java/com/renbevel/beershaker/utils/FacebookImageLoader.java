package com.renbevel.beershaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads Facebook profile photos into image views. Downloaded photos are kept in a static cache
 * shared by all loaders, so a photo shown in several lists is fetched once.
 */
public class FacebookImageLoader {
	//Pamięć podręczna pobranych zdjęć, kluczem jest id Facebooka
	private static LruCache<String, Bitmap> photoCache = new LruCache<String, Bitmap>(50);

	/**
	 * The id last requested for each view. List rows are recycled, so a download that finishes
	 * after its view was given another id is not shown there.
	 */
	private Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

	/**
	 * The context is not stored; the cache and the download task need none.
	 */
	public FacebookImageLoader(Context context) {
	}

	/**
	 * Shows the photo of fbId in imageView: at once if it is cached, otherwise when the download
	 * ends. Until then, or if the download fails, the view keeps the image the caller set. An
	 * empty or null id loads nothing.
	 */
	public void load(String fbId, ImageView imageView) {
		if (fbId == null || fbId.equals(""))
			return;

		// Recorded before the cache check, so a cache hit also wins over an older download still
		// pending for this view.
		imageViews.put(imageView, fbId);

		Bitmap bitmap = photoCache.get(fbId);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			new GetPhotoAsync(fbId, imageView).execute();
	}

	/**
	 * Inner class, so onPostExecute, which runs on the UI thread, can read the loader's imageViews
	 * map.
	 */
	protected class GetPhotoAsync extends AsyncTask<Void, Void, Bitmap> {
		String fbId;
		ImageView imageView;

		public GetPhotoAsync(String fbId, ImageView imageView) {
			this.fbId = fbId;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				// Public Graph picture endpoint; any failure leaves bitmap null.
				URL newurl = new URL("http://graph.facebook.com/" + fbId + "/picture");
				bitmap = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
			} catch (Exception e) {
				if (CommonUtilities.loggable) Log.d("FacebookImageLoader", "photo " + fbId + " not loaded: " + e);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				photoCache.put(fbId, bitmap);
				// The photo is cached even when the view has moved on, so the next request for
				// this id is served at once.
				if (fbId.equals(imageViews.get(imageView)))
					imageView.setImageBitmap(bitmap);
			}
		}
	}
}
