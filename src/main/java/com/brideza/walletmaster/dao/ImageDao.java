/*
 * Downloads an image on a background thread into the app's cache directory, under the image's file
 * name, then shows it in the given ImageView on the UI thread. doInBackground takes the URL as its
 * first argument. It returns "OK" once the file is present, or null on any failure. onPostExecute
 * sets the view only when the result is non-null.
 */
package com.brideza.walletmaster.dao;

import android.content.ContextWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.brideza.walletmaster.domain.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the images from URL and stores them in the private cache
 *
 */
public class ImageDao extends AsyncTask<String, Void, String> {

	private static final String TAG = "com.brideza.common.dao.ImageDao";

	private ImageView imageView;

	private String imageStoragePath;

	public ImageDao(final Image image, final ImageView imageView, final ContextWrapper appContext) {
		this.imageView = imageView;

		// The file name alone decides the cache file, so an image whose file already exists is
		// shown from disk without a download, whatever URL is passed.
		this.imageStoragePath = appContext.getCacheDir().getPath() + "/" + image.getFileName();
	}

	@Override
	protected String doInBackground(String... params) {

		if (! new File(imageStoragePath).exists()) {

			URL imageURL;
			try {
				imageURL = new URL(params[0]);
			} catch (MalformedURLException e) {
				Log.e(TAG, e.toString());
				return null;
			}

			InputStream imageInputStream;

			HttpURLConnection conn = null;
			Integer responseCode = null;

			try {
				conn = (HttpURLConnection) imageURL.openConnection();

				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);

				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();

				responseCode = conn.getResponseCode();
				// For codes of 400 and up getInputStream throws, so those end in the IOException
				// branch; other non-200 codes, such as 204, are rejected by the check below.
				imageInputStream = conn.getInputStream();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				if (conn != null) {
					conn.disconnect();
				}
				return null;
			}

			if (responseCode != 200) {
				Log.e(TAG, "Server returned " + responseCode + " " + imageURL);
				conn.disconnect();
				return null;
			}

			OutputStream output = null;
			try {
				output = new FileOutputStream(imageStoragePath);
				Log.d(TAG, "Saving file to " + imageStoragePath);

				// Copies in 1 KB chunks until read reports end of stream with -1.
				byte[] data = new byte[1024];
				int count;
				while ((count = imageInputStream.read(data)) != -1) {
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				imageInputStream.close();

				return "OK";

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Close what the failed copy left open, and drop the partial file, which would
				// otherwise count as cached from now on.
				try {
					if (output != null) {
						output.close();
					}
					imageInputStream.close();
				} catch (IOException ce) {
					Log.e(TAG, ce.toString());
				}
				new File(imageStoragePath).delete();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

		} else {
			Log.d(TAG, "File " + imageStoragePath + " already exists in the private cache");
			return "OK";
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.v(TAG, "onPostExecute: result = " + result);

		if (result != null) {
			Log.d(TAG, "Showing the image from " + imageStoragePath);
			try {
				// The URI is the plain file path. A failure here is only logged and leaves the
				// view unchanged.
				imageView.setImageURI(Uri.parse(imageStoragePath));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
}
