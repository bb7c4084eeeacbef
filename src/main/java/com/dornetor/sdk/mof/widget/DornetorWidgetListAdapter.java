/*
 * Binds each JSON object in a toolbar item array to a grid cell. The cell shows the object's
 * description and starts a background download of its icon into the button image. Tapping the cell
 * collapses the floating toolbar and opens the popup activity with the item's flag, url and pageId
 * as extras. The adapter reads the array directly by position and keeps no copy of it.
 */
package com.dornetor.sdk.mof.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornetor.sdk.mof.DornetorPopupActivity;
import com.dornetor.sdk.mof.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DornetorWidgetListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> list;
	private JSONArray json;

	public DornetorWidgetListAdapter(Context context, JSONArray array) {
		this.mContext = context;
		this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.json = array;
	}

	@Override
	public int getCount() {
		return json.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the JSON object, so anyone needing item data
		// must read the array.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonobj = null;

		try {
			jsonobj = (JSONObject) this.json.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		View vi = convertView;
		// A recycled cell is reused as it is and only a missing one is inflated. Every field below
		// is rebound on each call, so no old text or click listener carries over to the new
		// position.
		if (convertView == null)

			vi = inflater.inflate(R.layout.dornetor_widget_item, null);

		ImageView view = (ImageView) vi.findViewById(R.id.pgtools_bg);
		ImageView btn = (ImageView) vi.findViewById(R.id.pgtools_btn1);
		TextView des = (TextView) vi.findViewById(R.id.pgtools_description);
		// These values are captured in finals so the listener sends this position's extras. A
		// missing key yields the opt default instead of throwing.
		final int flag = jsonobj.optInt("flag");
		// A new download task starts on every bind, including for recycled cells.
		ImageLoaderAsyncTask img = new ImageLoaderAsyncTask(mContext, jsonobj.optString("icon"), btn);
		img.execute(new String[] {});
		final String url = jsonobj.optString("url");
		final String description = jsonobj.optString("description");
		final String pageId = jsonobj.optString("pageId");
		des.setText(description);

		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, DornetorPopupActivity.class);
				// The adapter is handed the service's base context, which is not an activity, so
				// starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("flag", flag);
				intent.putExtra("url", url);
				intent.putExtra("pageId", pageId);
				// Collapses the grid back to the floating icon before the popup opens.
				DornetorWidgetService.hideItem();
				mContext.startActivity(intent);
			}

		});
		return vi;
	}

}
