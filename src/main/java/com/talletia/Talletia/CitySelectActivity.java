/*
 * Shows a selectable list of cities and hands the chosen name back to the caller through
 * setResult. On creation it parses a cities JSON file, which is a downloaded copy whose path is
 * kept in preferences or else the bundled raw resource. It loads hot cities from preferences or a
 * default string, then asks the server for fresh hot cities, sending the MD5 of the current cities
 * file. CityAdapter lays the list out as a located-city row, an all-cities row, the hot cities,
 * then the full list, and the letter bar, location callbacks and network result all work on that
 * one layout. A server reply may carry a URL; a background task then downloads a new cities file
 * and stores its path for later loads.
 */
package com.talletia.Talletia;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.talletia.model.HotCitiesModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetHotCitiesRequest;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.LetterListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Runnable to hide the letter overlay, and as the listener for letter touches,
 * list clicks, location fixes, reverse geocoding and network results.
 */
public class CitySelectActivity extends BaseActivity implements Runnable, View.OnClickListener, LetterListView.OnTouchingLetterChangedListener, AdapterView.OnItemClickListener, AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, NetworkClient {
	
	/**
	 * These states drive what row 0 shows and whether tapping it returns a city; the activity
	 * starts as locating and moves to located or failed from the location and geocode callbacks.
	 */
	private static final int STATE_LOCATING		= 0; // 正在定位状态
	private static final int STATE_LOCATED		= 1; // 已经定位成功状态
	private static final int STATE_LOCATE_FAILED= 2; // 定位失败状态
	
	private static final int NETWORK_REQUEST_GET_HOT_CITIES = 0;	// 获取城市 请求
	private static final int NETWORK_REQUEST_UPDATE_CITIES	= 0;	// 更新城市 请求
	
	private LetterListView mLetterListView;
	private TextView mLetterSelectedOverlay;
	
	private ListView mCityListView;
	private CityAdapter mCityAdapter;
	
	private ArrayList<City> mCityList;		// 城市列表
	private ArrayList<City> mHotCityList;	// 热门城市
	private String mCurrentCity;			// 当前城市
	/**
	 * Maps a sort letter to the index in mCityList where that letter's run begins; "*" and "#" are
	 * seeded with raw list rows 0 and 1 instead.
	 */
	private HashMap<String, Integer> mAlphaIndexer;
	
	private LocationManagerProxy mLocationManager;
	private int mCurrentLocateState = STATE_LOCATING;	// 定位状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_select);
		
		initData();
		initView();
		
		// 开始定位
		mLocationManager = LocationManagerProxy.getInstance(this);
		mLocationManager.setGpsEnable(true);
		// Asks for network-based fixes every 10 seconds or 10 metres; updates keep arriving until
		// onLocationChanged gets a non-zero fix or the activity is destroyed.
		mLocationManager.requestLocationData("lbs", 10 * 1000, 10.0f, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager.destroy();
			mLocationManager = null;
		}
	}
	
	private void initData() {
		mCityList = new ArrayList<City>();
		mHotCityList = new ArrayList<City>();
		mAlphaIndexer = new HashMap<String, Integer>();
		mAlphaIndexer.put("*", 0);
		mAlphaIndexer.put("#", 1);
		
		// load cities file
		loadCities();
		
		// load hot cities
		updateHotCities();
		
		// get updated hot cities by network
		String md5 = Tools.getMD5(getCitiesInputStream());
		// The MD5 is taken from whichever cities file getCitiesInputStream picks, so the server
		// can tell whether that copy is out of date.
		getHotCitiesByNetwork(md5);
	}
	
	/**
	 * Prefers the downloaded file recorded in preferences and quietly falls back to the bundled
	 * raw resource when no path is stored or the file cannot be opened; each call opens a new
	 * stream.
	 */
	private InputStream getCitiesInputStream() {
		InputStream is = null;
		String filepath = SharedPreferencesTools.getCitiesFile(this);
		if (filepath != null && filepath.length() > 0) {
			File file = new File(filepath);
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {}
		}
		
		if (is == null) {
			is = getResources().openRawResource(R.raw.cities);
		}
		return is;
	}
	
	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.title_select_city);
		
		mLetterListView = (LetterListView) findViewById(R.id.activity_city_select_letter);
		mLetterListView.setOnTouchingLetterChangedListener(this);
		mLetterSelectedOverlay = (TextView) findViewById(R.id.activity_city_select_letter_overlay);
		
		mCityListView = (ListView) findViewById(R.id.activity_city_select_list);
		mCityAdapter = new CityAdapter();
		mCityListView.setAdapter(mCityAdapter);
		mCityListView.setOnItemClickListener(this);
	}

	@Override
	public void run() {
		// Posted with a delay from onTouchingLetterChanged so the overlay hides once the user
		// stops moving across the letter bar.
		mLetterSelectedOverlay.setVisibility(View.GONE);
	}
	
	@Override
	public void onTouchingLetterChanged(String s) {
		mLetterSelectedOverlay.setText(s);
		mLetterSelectedOverlay.setVisibility(View.VISIBLE);
		// Removing the pending hide first restarts the 1.5 second timer on every new letter, so
		// the overlay stays visible while the finger keeps moving.
		mLetterSelectedOverlay.removeCallbacks(this);
		mLetterSelectedOverlay.postDelayed(this, 1500);
		
		Integer position = mAlphaIndexer.get(s);
		if (position != null) {
			if (!"*".equals(s) && !"#".equals(s)) {
				// Letter indexes point into mCityList, so the two fixed rows and the hot cities
				// are added: with 3 hot cities, a letter whose run starts at index 5 selects list
				// row 10.
				mCityListView.setSelection(position + mHotCityList.size() + 2); // 列表前有“当前城市”、“全国”两项
			} else {
				// For "*" and "#" the stored value is already a list row, 0 or 1.
				mCityListView.setSelection(position);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// Row 0 returns the located city only once the state is located; while locating or after a
		// failure the tap is ignored and the activity stays open.
		if (position == 0) {
			if (mCurrentLocateState == STATE_LOCATED) {
				intent.putExtra("city", mCurrentCity);
			} else {
				return;
			}
		} else if (position == 1) {
			// Row 1, the all-cities entry, returns an empty string as the city.
			intent.putExtra("city", "");
		} else {
			City city = (City) mCityAdapter.getItem(position);
			intent.putExtra("city", city.name);
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			double locateLongitude = location.getLongitude();
			double locateLatitude = location.getLatitude();
			// A zero longitude or latitude is treated as no fix, so updates keep coming.
			if (locateLongitude != 0 && locateLatitude != 0) { // 定位成功
				// Updates are stopped on the first usable fix, so later fixes cannot overwrite the
				// city or start more geocode queries.
				if (mLocationManager != null) {
					mLocationManager.removeUpdates(this);
					mLocationManager.destroy();
					mLocationManager = null;
				}
				
				if (location.getCity() != null) {
					mCurrentLocateState = STATE_LOCATED;
					mCurrentCity = location.getCity();
					mCityAdapter.notifyDataSetChanged();
				} else {
					// When the fix carries no city name, a reverse geocode within 200 metres of
					// the point fills it in asynchronously through onRegeocodeSearched.
					GeocodeSearch geocodeSearch = new GeocodeSearch(this);
					geocodeSearch.setOnGeocodeSearchListener(this);
					LatLonPoint lp = new LatLonPoint(locateLatitude, locateLongitude);
					RegeocodeQuery regeocodeQuery = new RegeocodeQuery(lp, 200.0f, GeocodeSearch.AMAP);
					geocodeSearch.getFromLocationAsyn(regeocodeQuery);
				}
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// rCode 0 with an address counts as success; anything else marks row 0 as failed, and
		// since location updates were already stopped no retry follows.
		if (rCode == 0 && result.getRegeocodeAddress() != null) { // 解析获取城市信息成功
			mCurrentLocateState = STATE_LOCATED;
			mCurrentCity = result.getRegeocodeAddress().getCity();
			mCityAdapter.notifyDataSetChanged();
		} else { // 解析获取城市信息失败
			mCurrentLocateState = STATE_LOCATE_FAILED;
			mCityAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {}

	@Override
	public void postResult(int requestCode, int error, Object result) {
		if (requestCode == NETWORK_REQUEST_GET_HOT_CITIES) {
			if (error == 0) {
				// updateHotCities appends, so the old hot list is cleared first to avoid
				// duplicates; the raw JSON is also saved so the next launch starts from it.
				mHotCityList.clear();
				HotCitiesModel model = (HotCitiesModel) result;
				SharedPreferencesTools.setHotCities(this, model.hotCities);
				updateHotCities(model.hotCities);
				mCityAdapter.notifyDataSetChanged();
				// A non-empty cityUrl triggers a background download of a new cities file; the
				// list shown now is not reloaded, so the new file only matters on a later load.
				if (model.cityUrl != null && model.cityUrl.length() > 0) {
					new CitiesDownloadTask().execute(model.cityUrl);
				}
			} else {
				showError(error);
			}
		}
	}
	
	/**
	 * 通过网络更新热门城市与城市信息文件
	 * @param md5 城市信息文件的MD5码
	 */
	private void getHotCitiesByNetwork(String md5) {
		boolean networkAvailable = Tools.getConnectNetState(this);
		if (networkAvailable) {
			GetHotCitiesRequest request = new GetHotCitiesRequest(this, NETWORK_REQUEST_GET_HOT_CITIES);
			request.setData(md5);
			request.execute();
		}
	}
	
	/**
	 * 读取城市信息
	 */
	private void loadCities() {
		String cities = Tools.convertStreamToString(getCitiesInputStream());
		Locale locale = Locale.getDefault();
		// The name key follows the device language, "city" for Chinese and "cityEn" otherwise;
		// updateHotCities makes the same choice.
		final boolean chineseEnv = locale.getLanguage().equals(Locale.CHINESE.getLanguage());
		String cityName = null;
		if (chineseEnv) {
			cityName = "city";
		} else {
			cityName = "cityEn";
		}
		
		try {
			JSONArray json = new JSONArray(cities);
			if (json != null && json.length() > 0) {
				String oldSort = null;
				int length = json.length();
				for (int index = 0; index < length; index++) {
					JSONObject jsonCity = json.getJSONObject(index);
					final String name = jsonCity.getString(cityName);
					final String sort = jsonCity.getString("sort");
					mCityList.add(new City(name, sort));
					// Only the first index of each run of equal sort values is stored, so the file
					// is expected to be grouped by sort; a value that appears again later
					// overwrites the entry with the later index.
					if (!sort.equals(oldSort)) {
						oldSort = sort;
						mAlphaIndexer.put(oldSort, index);
					}
				}
			}
		} catch (JSONException e) {
			// On malformed JSON the cities parsed up to that point stay in the list.
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取热门城市并更新
	 */
	private void updateHotCities() {
		String hotCities = SharedPreferencesTools.getHotCities(this);
		if (hotCities != null) {
			updateHotCities(hotCities);
		} else {
			// Falls back to the built-in default JSON when no hot cities have been saved yet.
			updateHotCities(getString(R.string.default_hot_cities));
		}
	}
	
	private void updateHotCities(String hotCities) {
		Locale locale = Locale.getDefault();
		final boolean chineseEnv = locale.getLanguage().equals(Locale.CHINESE.getLanguage());
		String cityName = null;
		if (chineseEnv) {
			cityName = "city";
		} else {
			cityName = "cityEn";
		}
		
		try {
			JSONArray hotCitiesJson = new JSONArray(hotCities);
			final int length = hotCitiesJson.length();
			for (int index = 0; index < length; index++) {
				JSONObject jsonCity = hotCitiesJson.getJSONObject(index);
				String name = jsonCity.getString(cityName);
				// Every hot city gets the hot_cities label as its letter, the same label row 1
				// uses, so getView shows one shared header above row 1 and the hot cities.
				mHotCityList.add(new City(name, getString(R.string.hot_cities)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 城市类
	 */
	private static class City {
		private final String name;		// 城市名
		private final String letter;	// 首字母
		
		private City(String name, String letter) {
			this.name = name;
			this.letter = letter;
		}
	}
	
	/**
	 * 城市适配器
	 */
	private class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// 额外两项为“当前城市”、“全国”
			return mCityList.size() + mHotCityList.size() + 2; 
		}

		@Override
		public Object getItem(int position) {
			final int hotSize = mHotCityList == null ? 0 : mHotCityList.size();
			if (position == 0) { // 第一个item特殊处理，为当前定位城市
				if (mCurrentLocateState == STATE_LOCATED) {
					// Row 0 is rebuilt on each call from the locate state, so calling
					// notifyDataSetChanged after a state change is enough to refresh it.
					return new City(mCurrentCity, getString(R.string.current_city));
				} else if (mCurrentLocateState == STATE_LOCATE_FAILED){
					return new City(getString(R.string.city_locate_failed), getString(R.string.current_city));
				} else {
					return new City(getString(R.string.city_locating), getString(R.string.current_city));
				}
			} else if (position == 1) {
				return new City(getString(R.string.all_city), getString(R.string.hot_cities));
			} else if (position < hotSize + 2) {
				return mHotCityList.get(position - 2);
			} else {
				return mCityList.get(position - 2 - hotSize);
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_select_city, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			City city = (City) getItem(position);
			// A letter header appears only where the letter differs from the previous row's; row 0
			// compares with a blank, so it always has one.
			final String preLetter = position > 0 ? ((City) getItem(position - 1)).letter : " ";
			holder.name.setText(city.name);
			if (city.letter.equals(preLetter)) {
				holder.alpha.setVisibility(View.GONE);
			} else {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(city.letter);
			}
			
			// The divider is shown only when the next row has the same letter, so the last row of
			// each group and the last row overall have none.
			final String nextLetter = position < getCount() - 1 ? ((City) getItem(position + 1)).letter : " ";
			if (city.letter.equals(nextLetter)) {
				holder.divider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * 帮助类
	 */
	private static class ViewHolder {
		private final TextView alpha;
		private final TextView name;
		private final View divider;
		
		private ViewHolder(View v) {
			alpha = (TextView) v.findViewById(R.id.item_select_city_alpha);
			name = (TextView) v.findViewById(R.id.item_select_city_name);
			divider = v.findViewById(R.id.item_select_city_divider);
			v.setTag(this);
		}
	}
	
	/**
	 * 更新城市文件任务
	 */
	private class CitiesDownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String filepath = null;
			String url = params[0];
			File citiesFile = Tools.getCitiesFileFromUrl(CitySelectActivity.this, url);
			// Any existing file is deleted and recreated before writing; filepath stays null if
			// creating the file or the download throws, so onPostExecute then saves nothing.
			if (citiesFile.exists()) {
				citiesFile.delete();
			}
			try {
				citiesFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(citiesFile);
				HttpTools.downloadFile(url, fos, null);
				filepath = citiesFile.getPath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return filepath;
		}
		
		@Override
		protected void onPostExecute(String filepath) {
			if (filepath != null && filepath.length() > 0) {
				// getCitiesInputStream reads this saved path, so the new file is used from the
				// next time cities are loaded.
				SharedPreferencesTools.setCitiesFile(CitySelectActivity.this, filepath);
			}
		}
	}
}
