/*
 * Builds the main screen: three tabs whose bodies are fragments swapped into one container, a city
 * picker, a menu button and a pop-out menu for creating records. Each tab change runs
 * onTabChanged, which creates the tab's fragment on first use, caches it in mFragmentMap, hands it
 * the current city or a "myself" flag and replaces the container content. A chosen city comes back
 * through onActivityResult, which updates the label and pushes the city to cached fragments that
 * implement OnCityChangeListener. The camera output path is set in mCurImagePath before capture
 * and kept in the saved state, so the capture result can still find the file after the fragment is
 * recreated.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia.CitySelectActivity;
import com.talletia.Talletia.CyclingActivity;
import com.talletia.Talletia.CyclingRecordEditActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.UserInfoModel;
import com.talletia.tools.ImageTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.DummyTabFactory;
import com.talletia.view.satellite.SatelliteMenu;
import com.talletia.view.satellite.SatelliteMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainFragment  extends BaseFragment  implements View.OnClickListener, android.widget.TabHost.OnTabChangeListener, SatelliteMenu.SateliteClickedListener{

    /**
     * Tab tags are also the keys of mTabMap and mFragmentMap, so the same strings must be used in
     * all three places.
     */
    static final String TAB_HOT = "hot";
    private static final String TAB_CITY = "city";
    private static final String TAB_FAVORITE = "favorite";
    
    
  /**
   * Request codes let onActivityResult tell a city selection apart from a camera capture.
   */
  private static final int REQUEST_CODE_SELECT_CITY = 0;
  private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
  
  /**
   * Item ids given to the satellite menu; it passes them back to eventOccured, whose switch cases
   * must use the same values.
   */
  private static final int MAIN_FRAGMENT_ADD_TEXT = 1;
  private static final int MAIN_FRAGMENT_RIDING = 2;
  private static final int MAIN_FRAGMENT_ADD_PHOTO = 3;
    
    /**
     * Tab fragments keyed by tab tag, filled lazily in onTabChanged; a new instance always starts
     * with this map empty.
     */
    private final HashMap<String, Fragment> mFragmentMap = new HashMap<String, Fragment>();
    private TabHost mTabHost;
    
    private TextView mCityText;
    /**
     * An empty string means no city is chosen, and the label then shows the default R.string.city
     * text.
     */
    private String mCurrentCity = "";
    
    /**
     * Null until a photo is requested; read only by the capture branch of onActivityResult.
     */
    private String mCurImagePath;
    
    /**
     * Maps each tab tag to the fragment class name that Fragment.instantiate uses when that tab is
     * first shown.
     */
    private HashMap<String, String> mTabMap;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        
        mTabMap = new HashMap<String, String>();
        mTabMap.put(TAB_HOT, HotFragment.class.getName());
        mTabMap.put(TAB_CITY, CityFragment.class.getName());
        mTabMap.put(TAB_FAVORITE, FavoriteFragment.class.getName());
        
        
        findViewById(R.id.fragment_main_menu_icon).setOnClickListener(MainFragment.this);
        mCityText = (TextView) findViewById(R.id.fragment_main_select_city);
        mCityText.setOnClickListener(MainFragment.this);
        
        // init TabHost
        mTabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        // A TabHost found by id, outside a TabActivity, needs setup() before any addTab call.
        mTabHost.setup();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        TextView tabView1 = (TextView) inflater.inflate(
                R.layout.layout_fragment_main_tab, mTabHost.getTabWidget(), false);
        tabView1.setText(R.string.fragment_main_tab_topic);
        tabView1.setBackgroundResource(R.drawable.bg_main_tab_left);
        // The TabHost content is only a placeholder; the visible tab body is the fragment that
        // onTabChanged puts into fragment_main_real_content.
        mTabHost.addTab(mTabHost
                .newTabSpec(TAB_HOT)
                .setIndicator(tabView1)
                .setContent(new DummyTabFactory(activity)));

        TextView tabView2 = (TextView) inflater.inflate(
                R.layout.layout_fragment_main_tab, mTabHost.getTabWidget(), false);
        tabView2.setText(R.string.fragment_main_tab_latest);
        tabView2.setBackgroundResource(R.drawable.bg_main_tab_middle);
        mTabHost.addTab(mTabHost
                .newTabSpec(TAB_CITY)
                .setIndicator(tabView2)
                .setContent(new DummyTabFactory(activity)));

        TextView tabView3 = (TextView) inflater.inflate(
                R.layout.layout_fragment_main_tab, mTabHost.getTabWidget(), false);
        tabView3.setText(R.string.fragment_main_tab_favorite);
        tabView3.setBackgroundResource(R.drawable.bg_main_tab_right);
        mTabHost.addTab(mTabHost
                .newTabSpec(TAB_FAVORITE)
                .setIndicator(tabView3)
                .setContent(new DummyTabFactory(activity)));
        // The listener is registered after all tabs are added; on a fresh start the first tab's
        // fragment is installed by the explicit call below.
        mTabHost.setOnTabChangedListener(this);
        
        // On a fresh start the hot tab is shown by hand; on recreation no tab fragment is attached
        // here, and only the pending camera path is restored.
        if (savedInstanceState == null) {
            onTabChanged(TAB_HOT);
        } else {
            mCurImagePath = savedInstanceState.getString("image_path");
        }
        
        SatelliteMenu satelliteMenu = (SatelliteMenu)findViewById(R.id.fragment_main_satellite_menu);
        satelliteMenu.setMainImage(R.drawable.btn_add);
        
        List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
        items.add(new SatelliteMenuItem(MAIN_FRAGMENT_ADD_TEXT, R.drawable.btn_add_text));
        items.add(new SatelliteMenuItem(MAIN_FRAGMENT_RIDING, R.drawable.btn_add_record));
        // The three items' ids are the cases that eventOccured handles: text entry, riding, and
        // camera.
        items.add(new SatelliteMenuItem(MAIN_FRAGMENT_ADD_PHOTO, R.drawable.btn_add_camera));
        satelliteMenu.addItems(items);        
        satelliteMenu.setOnItemClickedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending capture path across recreation so the capture result can still locate
        // the image file.
        outState.putString("image_path", mCurImagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {   
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
    
    /**
     * Tab fragments that implement this are told the new city when the user picks one.
     */
    protected interface OnCityChangeListener{
        public void OnCityChange(String city);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.fragment_main_menu_icon: {
            // The cast assumes the host activity is always MainActivity.
            MainActivity activity = (MainActivity) getActivity();
            activity.showMenu();
            break;
        }
            
        case R.id.fragment_main_select_city: {
            Intent intent = new Intent(getActivity(), CitySelectActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SELECT_CITY);
            break;
        }
        
        default:
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, and mCurImagePath keeps its last value.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQUEST_CODE_SELECT_CITY){
                String newCity = data.getStringExtra("city");
                // Picking the city that is already current does nothing: the label is not updated
                // and no fragment is notified.
                if(!mCurrentCity.equals(newCity)){
                    mCurrentCity = newCity;
                    // Example: choosing "" clears the city, so the label falls back to the default
                    // R.string.city text.
                    if(mCurrentCity.length() != 0){
                        mCityText.setText(mCurrentCity);
                    }else{
                        mCityText.setText(R.string.city);
                    }
                    // Only fragments already in the cache are notified; the hot and city tabs
                    // created later get the city from onTabChanged.
                    if(mFragmentMap.size() > 0){
                        Set<String> keys = mFragmentMap.keySet();
                        Iterator<String> iter = keys.iterator();
                        while(iter.hasNext()){
                            Fragment fragment = mFragmentMap.get(iter.next());
                            if(fragment != null){
                                if(fragment instanceof OnCityChangeListener){
                                    ((OnCityChangeListener) fragment).OnCityChange(mCurrentCity);
                                }
                            }
                        }
                    }
                }
            }else if(requestCode == REQUEST_CODE_CAPTURE_IMAGE){
                // A null activity means the fragment is detached, so no record can be built.
                Activity activity = getActivity();
                if(activity != null){
                    if(mCurImagePath != null){
                        File imageFile = new File(mCurImagePath);
                        // If the camera returned OK but wrote no file, nothing is created.
                        if(imageFile.exists()){
                            RecordModel record = new RecordModel();
                            // One timestamp serves as the record id, the creation time and the
                            // photo time; for example, 1000 gives id 1000, createTime 1000 and
                            // photo.timestamp 1000.
                            long time = System.currentTimeMillis();
                            record.user = new UserInfoModel();
                            record.user.name = SharedPreferencesTools.getFullname(activity);
                            record.user.avatar_url = SharedPreferencesTools.getUserAvatar(activity);
                            record.user.uid = SharedPreferencesTools.getMyUid(activity);
                            record.createTime = time;
                            record.id = time;
                            record.photoList = new ArrayList<PhotoModel>();
                            PhotoModel photo = new PhotoModel();
                            photo.path = mCurImagePath;
                            photo.timestamp = time;
                            record.photoList.add(photo);
                            Intent intent = new Intent(activity, CyclingRecordEditActivity.class);
                            // Same action and extra as the text entry in eventOccured, except that
                            // the photo list already holds the captured image.
                            intent.setAction("Talletia.Action.Track.Create");
                            intent.putExtra("data", record); 
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }
    
    protected String getCurrentCity(){
        return mCurrentCity;
    }

    @Override
    public void onTabChanged(String id) {
        // Example: the first switch to "city" instantiates the class mapped to "city" and caches
        // it; later switches reuse that same instance.
        Fragment fragment = mFragmentMap.get(id);
        if(fragment == null){
            fragment = Fragment.instantiate(getActivity(), mTabMap.get(id));
            mFragmentMap.put(id, fragment);
        }
        // The favorite tab gets the "myself" argument and hides the city label, since the city is
        // not passed to it.
        if(TAB_FAVORITE.equals(id)){
            Bundle bundle = new Bundle();
            bundle.putBoolean("myself", true);
            fragment.setArguments(bundle);
            mCityText.setVisibility(View.GONE);
        }else{
            mCityText.setVisibility(View.VISIBLE);
            if(TAB_CITY.equals(id)){
                // The casts hold only while mTabMap maps these tags to CityFragment and
                // HotFragment.
                CityFragment cityFragment = (CityFragment) fragment;
                cityFragment.setCurrentCity(mCurrentCity);
            }else if(TAB_HOT.equals(id)){
                HotFragment hotFragment = (HotFragment) fragment;
                hotFragment.setCurrentCity(mCurrentCity);
            }
        }
        // replace removes whichever tab fragment was in the container; the cached instance is
        // reused the next time its tab is chosen.
        getFragmentManager().beginTransaction().replace(R.id.fragment_main_real_content, fragment).commit();
    }
    
    protected void setCurrentTab(String id){
        // Switching to a different tab goes through the registered listener, so onTabChanged
        // installs that tab's fragment.
        mTabHost.setCurrentTabByTag(id);
    }

    @Override
    public void eventOccured(int id) {
        // Menu clicks that arrive after the fragment is detached are dropped.
        if(getActivity() == null){
            return;
        }
        Activity activity = getActivity();
        switch (id) {
        case MAIN_FRAGMENT_ADD_TEXT:{
            // A text-only record starts with an empty photo list and uses one timestamp for both
            // id and creation time.
            RecordModel record = new RecordModel();
            long time = System.currentTimeMillis();
            record.createTime = time;
            record.id = time;
            record.user = new UserInfoModel();
            record.user.name = SharedPreferencesTools.getFullname(activity);
            record.user.avatar_url = SharedPreferencesTools.getUserAvatar(activity);
            record.user.uid = SharedPreferencesTools.getMyUid(activity);
            record.photoList = new ArrayList<PhotoModel>();
            Intent intent = new Intent(activity, CyclingRecordEditActivity.class);
            intent.setAction("Talletia.Action.Track.Create");
            intent.putExtra("data", record); 
            startActivity(intent);
            break;
        }
        
        case MAIN_FRAGMENT_RIDING:{
            Intent intent = new Intent(getActivity(), CyclingActivity.class);
            intent.putExtra("trip_id", "-1");
            startActivity(intent);
            break;
        }
        
        case MAIN_FRAGMENT_ADD_PHOTO:{
            // Without external storage a toast is shown, the camera is not launched and
            // mCurImagePath stays as it was.
            if(!Tools.isExternalStorageAvailable()){
                Toast.makeText(activity, R.string.sdcard_unavailable, Toast.LENGTH_SHORT).show();
                break;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imgFile = ImageTools.generateRandomCameraPath();
            // The path is stored before the camera starts, because the result intent is not read
            // for it; onActivityResult opens this path instead.
            mCurImagePath = imgFile.toString();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
            startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
            break;
        }
        }
    }
    
}
