/*
 * Lists stations and searches them by keyword, kept in step with the map in StationFragment. The
 * first list comes from the "list" argument. A keyboard search sends a keyword request, and its
 * reply in postResult replaces both the rows and the map markers through the StationFragment found
 * under tag "station". Tapping a row selects the matching marker and pops this fragment off the
 * back stack.
 */
package com.talletia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.talletia.Talletia.R;
import com.talletia.model.StationModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.SearchStationByKeywordRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.util.ArrayList;

public class StationListFragment extends BaseFragment implements
		OnEditorActionListener, NetworkClient, OnItemClickListener,
		OnClickListener {

	private static final int REQUEST_CODE_SEARCH_STATION_BY_KEYWORD = 0;

	/**
	 * Looked up by tag; the adapter reads its last position and onItemClick and postResult drive
	 * its markers, so it must be in the same fragment manager.
	 */
	StationFragment mStationFragment;

	/**
	 * After a search, postResult passes this same list to updateStations, so row i matches marker
	 * i.
	 */
	ArrayList<StationModel> mStationList;

	private EditText mStationListSearchKeyView;

	ListView mStationListView;
	BaseAdapter mStationListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_station_list, container,
				false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// title.
		findViewById(R.id.fragment_station_back).setOnClickListener(this);

		mStationFragment = (StationFragment) getFragmentManager().findFragmentByTag("station");

		mStationList = (ArrayList<StationModel>) getArguments()
				.getSerializable("list");
		mStationListSearchKeyView = (EditText) findViewById(R.id.fragment_station_list_search);
		mStationListSearchKeyView.setOnEditorActionListener(this);

		mStationListView = (ListView) findViewById(R.id.fragment_station_list);
		mStationListAdapter = new StationListAdapter();
		mStationListView.setAdapter(mStationListAdapter);
		mStationListView.setOnItemClickListener(this);
	}
	
	/**
	 * Caches a row's text views; the constructor stores itself as the row's tag, which getView
	 * reads back for recycled rows.
	 */
	private static class ViewHolder {
		private final TextView index;
		private final TextView name;
		private final TextView usefulCount;
		private final TextView emptyCount;
		private final TextView distance;

		private ViewHolder(View parent) {
			index = (TextView) parent.findViewById(R.id.tv_index);
			name = (TextView) parent.findViewById(R.id.tv_station_name);
			usefulCount = (TextView) parent.findViewById(R.id.tv_car_count);
			emptyCount = (TextView) parent.findViewById(R.id.tv_seat_count);
			distance = (TextView) parent.findViewById(R.id.tv_distance);
			parent.setTag(this);
		}
	}

	private class StationListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list shows zero rows.
			return mStationList != null ? mStationList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mStationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a row only when none is recycled. The index shown is 1-based, and the counts
		 * get fixed labels. The distance uses the map's format, measured from StationFragment's
		 * last position, e.g. 2340 m → "2.3km", 640.9 m → "640m".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_station, null);
				new ViewHolder(convertView);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			StationModel station = mStationList.get(position);

			holder.index.setText(String.valueOf((position + 1)));
			holder.name.setText(station.name);
			holder.usefulCount.setText("车辆: " + station.UsefulBicycleCount);
			holder.emptyCount.setText("空位: " + station.EmptyBPillarCount);
			
			float distanceF = Tools.calcDistFromAToB(mStationFragment.mCurrLatitude,
					mStationFragment.mCurrLongitude, station.lat, station.lon);
			String str_distance = null;
			if (distanceF >= 1000) {
				str_distance = String.format("%.1fkm", distanceF / 1000);
			} else {
				str_distance = String.format("%dm", (int)distanceF);
			}
			holder.distance.setText("距离：" + str_distance);

			return convertView;
		}
	}

	/**
	 * Dismisses the dialog first. A non-empty success replaces the rows and the map markers; an
	 * empty one shows a not-found toast and keeps the old list. On failure, the result's text is
	 * shown if there is a result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();

		if (resultCode == 0) {
			ArrayList<StationModel> list = ((ArrayList<StationModel>) resultData);
			if (list != null && list.size() != 0) {
				mStationList = list;
				mStationListAdapter.notifyDataSetChanged();
				
				mStationFragment.updateStations(mStationList);
			} else {
				Toast.makeText(getActivity(), "查找不到相应的站点", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			if (resultData != null) { 
				Toast.makeText(getActivity(), resultData.toString(), Toast.LENGTH_SHORT)
					.show();
			}
		}
	}

	/**
	 * Only the search action is handled. A blank keyword shows a prompt and returns true to
	 * consume the action. Otherwise it hides the keyboard, starts the search and returns false.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String key = v.getText().toString().trim();
			if (key != null && key.length() != 0) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				searchStationByKeyword(key);

			} else {
				Toast.makeText(getActivity(), "请输入搜索关键字",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		}

		return false;
	}

	/**
	 * The row index is used directly as the marker index in setClickMarker, then this list closes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mStationFragment.setClickMarker(position);
		
		getFragmentManager().popBackStack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_station_back: {
			getFragmentManager().popBackStack();
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Needs a connection. It sends the keyword with the stored token and shows a dialog naming the
	 * keyword; the reply arrives in postResult.
	 */
	void searchStationByKeyword(String key) {
		boolean flag = Tools.getConnectNetState(getActivity());
		if (flag) {
			showProgressDialog("正在查找周围的 " + key + " 站点");

			SearchStationByKeywordRequest request = new SearchStationByKeywordRequest(
					this, REQUEST_CODE_SEARCH_STATION_BY_KEYWORD);
			request.setToken(SharedPreferencesTools.getToken(getActivity()),
					null);
			request.setData(key);
			request.execute();

		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}
}
