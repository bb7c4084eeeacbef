package com.dornetor.sdk.mof.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class ImageLoaderAsyncTask extends AsyncTask<String, Void, String> {

	Context mContext;
	String mUrl;
	ImageView mBtn;
	Bitmap bitmap;

	public ImageLoaderAsyncTask(Context context, String url, ImageView btn) {
		mContext = context;
		mUrl = url;
		mBtn = btn;

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... urls) {

		this.bitmap = this.fetchImage(mUrl);

		return null;

	}

	@Override
	protected void onPostExecute(String xml) {

		// bitmap from the image URL.

		mBtn.setImageBitmap(this.bitmap);

	}

	private Bitmap fetchImage(String urlstr) {

		Bitmap bitmap = null;

		LogUtils.d("TAG", "" + urlstr);
		try {

			URL url = new URL("http://" + urlstr);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoInput(true);
			c.connect();

			// The stream and connection are closed only when no exception occurs. decodeStream
			// returns null for data that is not an image.
			InputStream is = c.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			c.disconnect();

		} catch (MalformedURLException mue) {

		} catch (IOException ioe) {

		}

		return bitmap;

	}

}
