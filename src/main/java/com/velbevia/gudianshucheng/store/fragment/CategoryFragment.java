/*
 * Category page: requests the list of book types from the server each time its view is created and
 * shows each type's name and description in a list. The request runs on a pool thread and always
 * posts its result, possibly null, to a handler, which parses it and installs the adapter or shows
 * the error text. Tapping a type passes its name to the hosting activity, which onAttach requires
 * to implement OnTypeItemClickListener. The search button opens SearchSubmitActivity.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.SearchSubmitActivity;
import com.velbevia.gudianshucheng.store.domain.TypeItemInfo;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.listener.OnTypeItemClickListener;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.JsonUtil;
import com.velbevia.gudianshucheng.store.util.Log;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is Category page.
 */
public class CategoryFragment extends Fragment implements View.OnClickListener {

	private ListView listView;

	private View progressBar;
	private View tv_error;

	/**
	 * used to listen to TypeItem's click
	 */
	private OnTypeItemClickListener onTypeItemClickListener;

	/**
	 * OnAttach check the context whether it
	 * implement the OnTypeItemClickListener interface
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener fails at attach time with a message naming
		// the activity, instead of failing at the first tap.
		try {
			onTypeItemClickListener = (OnTypeItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTypeItemClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.gdsc_category_content, container, false);

		ImageButton ibtn_search = (ImageButton) view.findViewById(R.id.gdsc_ibtn_search_category);
		ibtn_search.setOnClickListener(this);
		progressBar = view.findViewById(R.id.gdsc_pb_category);
		listView = (ListView) view.findViewById(R.id.gdsc_lv_category);
		tv_error = view.findViewById(R.id.gdsc_tv_category_error);

		// Called from onCreateView, so every recreation of the view sends a new request.
		setContent();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is set here and removed in onStop, so taps reach the host only while the
		// fragment is started.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TypeItemInfo typeItemInfo = (TypeItemInfo) parent
						.getItemAtPosition(position);
				String typeName = typeItemInfo.getName();
				// Types without a name are ignored instead of being passed to the host.
				if (typeName != null) {
					onTypeItemClickListener.onTypeItemClick(typeName);
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();

		listView.setOnItemClickListener(null);
	}

	private void setContent() {

		final Map<String, String> parameterMap = new HashMap<String, String>();
		String appid = ConstantGDSC.VALUE_PARAM_APPID;
		parameterMap.put("appid", appid);
		String versionName = Global.getVersionName();
		parameterMap.put("version", versionName);

		// Parsing runs here on the thread that called setContent, not on the pool thread. A null
		// jObj from a failed request makes parse throw, and the catch shows the error view.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressBar.setVisibility(View.INVISIBLE);
				JSONObject jObj = (JSONObject) msg.obj;
				List<TypeItemInfo> typeItemInfoList;
				try {
					typeItemInfoList = parse(jObj);
					listView.setAdapter(new TypeListAdapter(getActivity(), typeItemInfoList));
				} catch (Exception e) {
					e.printStackTrace();
					tv_error.setVisibility(View.VISIBLE);
				}
			}
		};

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				JSONObject jObj = null;
				try {
					String url = ConstantGDSC.TYPE_CATEGORY_URL_STR;
					jObj = NetUtil.getJSONFromUrl(url,
							parameterMap);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posted from finally, so the handler always runs and hides the spinner; jObj
					// is still null if the request threw.
					handler.obtainMessage(0, jObj).sendToTarget();
				}
			}
		});

	}

	/**
	 * Throws JSONException when "status" or "description" is missing. Returns null for a non-zero
	 * status after logging the description; otherwise returns one TypeItemInfo per element of
	 * "data", in order.
	 */
	private List<TypeItemInfo> parse(JSONObject jObj) throws JSONException {
		List<TypeItemInfo> typeItemInfoList = null;

		int status = jObj.getInt("status");
		String jsonDescription = jObj.getString("description");
		switch (status) {
		case 0: // Successful
			Log.d(getClass().getSimpleName(), "category content jObj=" + jObj.toString());
			JSONArray types = jObj.getJSONArray("data");
			typeItemInfoList = new ArrayList<TypeItemInfo>(types.length());
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				typeItemInfoList.add(JsonUtil.getTypeItemInfo(type));
			}
			break;
		default:
			Log.e(getClass().getSimpleName(), jsonDescription);
			break;
		}

		return typeItemInfoList;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClassName(getActivity().getPackageName(),
				SearchSubmitActivity.class.getName());
		startActivity(intent);
	}

	/**
	 * Adapter for type_list_item
	 *
	 */
	class TypeListAdapter extends ArrayAdapter<TypeItemInfo> {

		public TypeListAdapter(Context context, List<TypeItemInfo> objects) {
			// Resource id 0 is passed because getView always inflates its own layout and never
			// uses the default one.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache cache;
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.gdsc_type_list_item, null);
				cache = new ViewCache(convertView);
				convertView.setTag(cache);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			TypeItemInfo item = getItem(position);
			cache.getNameTextView().setText(item.getName());
			cache.getDescriptionTextView().setText(item.getDescription());

			return convertView;
		}
	}

	/**
	 * ViewCache class
	 *
	 */
	static class ViewCache {
		private View baseView;
		private TextView tv_name;
		private TextView tv_description;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getNameTextView() {
			if (tv_name == null) {
				tv_name = (TextView) baseView.findViewById(R.id.gdsc_tv_name_type_list_item);
			}
			return tv_name;
		}

		public TextView getDescriptionTextView() {
			if (tv_description == null) {
				tv_description = (TextView) baseView.findViewById(R.id.gdsc_tv_description_type_list_item);
			}
			return tv_description;
		}
	}

}
