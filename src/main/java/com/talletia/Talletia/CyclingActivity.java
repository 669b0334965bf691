/*
 * Runs the ride screen: a map with the current position and route, a data panel that switches
 * between a full and a compact layout, a start countdown, photo capture and optional bike-station
 * markers. Ride state comes from TalletiaCyclingService, which this activity starts and binds, and
 * from the broadcasts registered in onCreate; each broadcast updates the shared fields, which
 * updateDataPanel then renders. A start tap runs a five-tick countdown on mHandler and then asks
 * the service to start. The service's Start or Restart broadcast switches the screen into riding
 * mode. Ending a ride stops the service, builds a RecordModel from the fields and opens the record
 * editor.
 */
package com.talletia.Talletia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.StationModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.SearchStationRequest;
import com.talletia.service.TalletiaCyclingService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.service.ICyclingConnection;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.ImageTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements several callback interfaces itself, so map, network, handler and geocoder callbacks
 * all arrive on this one object and share its fields without extra synchronisation beyond the main
 * thread.
 */
public class CyclingActivity extends MapActivity implements AMap.OnMapLoadedListener,
        View.OnClickListener, NetworkClient, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter,
        Handler.Callback, GeocodeSearch.OnGeocodeSearchListener {

    private static final String TAG = CyclingActivity.class.getSimpleName();
    /**
     * Passed to SearchStationRequest and matched again in postResult to recognise the station
     * search reply.
     */
    private static final int REQUEST_CODE_SEARCH_STATION = 0;
    /**
     * The image codes chain two activities: capture first, then the photo-add screen, whose result
     * finally stores the photo.
     */
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1000;
    private static final int REQUEST_CODE_IMAGE_ADD = 1001;
    
    /**
     * Only bound when the device supports BLE, and it may still be null before connection. Every
     * use in this class null-checks it, and the ride then runs without watch updates.
     */
    private TalletiaWatchConnectingService.WatchConnectingBinder mWatchBinder;
    /**
     * Remote interface to the cycling service. It is set on connection and cleared on disconnect,
     * after which the activity finishes.
     */
    private ICyclingConnection mCyclingBinder;

    /**
     * Hidden while the countdown runs or a ride is active, and shown again when the countdown ends
     * without a location fix.
     */
    private ImageButton mCyclingButton;
    private View mCountDownLayout;
    private TextView mCountDownView;
    private View mCameraBtn;
    private ImageView mBackBtn;
    private ImageView mStationBtn;
    private ImageView mStationRefreshBtn;

    private View mDataPanelSmallLayout;
    private View mDataPanelNormalLayout;
    private View mDataPanelSmallTimeLayout;
    private View mDataPanelOptionLayout;
    private ImageButton mDataPanelArrowView;
    private ImageView mTranslucentLayer;

    private TextView mDistanceViewNormal;
    private TextView mSpeedViewNormal;
    private TextView mTimeViewNormal;
    private TextView mMaxSpeedViewNormal;
    private TextView mAverageSpeedViewNormal;
    private TextView mPauseViewNormal;

    private TextView mSpeedViewSmall;
    private TextView mDistanceViewSmall;
    private TextView mTimeViewSmall;
    private TextView mPauseViewSmall;
    private TextView mDataPanelSmallLeftUnitView;

    /**
     * Selects which text views updateDataPanel writes. It only flips when a panel animation ends,
     * not when the arrow is tapped.
     */
    private boolean mIsNormalPanel = true;
    /**
     * A latitude and longitude of exactly 0 are treated as "no fix yet" by the location button,
     * the countdown end and updateLocation.
     */
    private double mCurrLongitude = 0;
    private double mCurrLatitude = 0;
    /**
     * Follows the user's pinch zoom through the camera listener, so automatic camera moves keep
     * the chosen zoom instead of snapping back to 16.
     */
    private float mCurrMapZoom = 16;
    private float mCurrSpeed = 0;
    /**
     * Seconds. updateDataPanel splits it into hours, minutes and seconds.
     */
    private int mCyclingDuration = 0;
    /**
     * Stored as a whole number and shown divided by 1000. updateLocation truncates each increment
     * to an int.
     */
    private int mCyclingDistance = 0;
    /**
     * Reset to 5 on each start tap; handleMessage decrements it once per tick.
     */
    private int mCyclingCountDown = 5;
    private boolean mIsCyclingPause = false;
    private boolean mIsCycling = false;
    private float mMaxSpeed = 0;
    /**
     * Taken from the Start or Restart broadcast, with the current time as default. It keys the
     * stored location rows and also becomes the record's start time.
     */
    private long mRecordId;

    private boolean mIsStationShown = false;
    /**
     * Null while stations are hidden. It holds the markers added by the last successful search so
     * they can be removed before the next one.
     */
    private ArrayList<Marker> mStationList;

    /**
     * Feeds mCyclingRoute. The list is replaced in the polyline through setPoints on every
     * accepted fix.
     */
    private final ArrayList<LatLng> mRoutePoints = new ArrayList<LatLng>();
    /**
     * Filled from restored broadcasts and from the photo-add result. The same list object is
     * handed to the RecordModel when the ride ends.
     */
    private final ArrayList<PhotoModel> mPhotoList = new ArrayList<PhotoModel>();
    private Polyline mCyclingRoute;
    private Marker mCurrPositionMarker;
    /**
     * The station marker whose info window is open; it is drawn with the highlighted icon.
     */
    private Marker mCurrClickMarker;
    /**
     * The callback is this activity, so every message lands in handleMessage as one countdown
     * tick.
     */
    private Handler mHandler = new Handler(this);

    private LocationListener mGpsLocationListener;
    private LocationListener mNetworkLocationListener;
    /**
     * Filled asynchronously by the reverse geocode started in startCycling. It stays null if that
     * search fails or has not returned when the ride ends.
     */
    private String mCurrCity;

    /**
     * Tracks the watch service binder. A disconnect only drops the reference, because the ride can
     * go on without the watch.
     */
    private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWatchBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mWatchBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;
        }
    };

    private final ServiceConnection mCyclingServiceConnection = new ServiceConnection() {

        // Losing the cycling service leaves the screen with no data source, so the activity
        // reports an error and closes.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCyclingBinder = null;
            Toast.makeText(CyclingActivity.this, R.string.application_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On reconnection, such as after the activity was recreated mid-ride, the service is
            // asked whether a ride is running. If one is, the start button is hidden so a second
            // ride cannot be started.
            mCyclingBinder = ICyclingConnection.Stub.asInterface(service);
            try {
                boolean cycling = mCyclingBinder.checkCyclingState();
                if(cycling){
                    mCyclingButton.setVisibility(View.GONE);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the ride events from the service. The action strings must equal the ones added to
     * the filter in onCreate, character for character.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("Talletia.Action.Cycling.Location.Changge".equals(action)) {
                double lat = intent.getDoubleExtra("lat", 0);
                double lon = intent.getDoubleExtra("lon", 0);
                // -1 marks a fix without speed; updateLocation then skips its pause and resume
                // logic and only moves the marker and route.
                float speed = intent.getFloatExtra("speed", -1);
                updateLocation(lat, lon, speed);
            } else if ("Talletia.Action.Cycling.Duration.Update".equals(action)) {
                // The duration is forwarded to the watch before the panel is redrawn, so both show
                // the same time.
                mCyclingDuration = intent.getIntExtra("duration", 0);
                if(mWatchBinder != null){
                    mWatchBinder.updateCyclingDuration(mCyclingDuration);
                }
                updateDataPanel();

            } else if("Talletia.Action.Cycling.Start".equals(action)) {
                mRecordId = intent.getLongExtra("id", System.currentTimeMillis());
                startCycling();
            } else if("Talletia.Action.Cycling.Restart".equals(action)) {
                // Rebuilds a ride that is already running, for example when this screen was closed
                // and reopened. Counters, photos and the route are restored from the intent and
                // from the stored location rows of this record.
                mIsCycling = true;

                mRecordId = intent.getLongExtra("id", System.currentTimeMillis());
                mIsCyclingPause = intent.getBooleanExtra("pause", false);
                mCyclingDistance = intent.getIntExtra("distance", 0);
                mCyclingDuration = intent.getIntExtra("duration", 0);

                ArrayList<PhotoModel> photos = intent.getParcelableArrayListExtra("photos");
                if (photos != null) {
                    mPhotoList.addAll(photos);
                }

                // Selects every stored location row whose track_Id equals the record id. The rows
                // are read in the order the provider returns them.
                Cursor cursor = getContentResolver().query(Constants.Location.URI, null, "track_Id=?",
                        new String[] { String.valueOf(mRecordId) }, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Columns are read by position: index 2 as latitude and index 3 as
                        // longitude, so the table's column order must not change.
                        mRoutePoints.add(new LatLng(cursor.getDouble(2), cursor.getDouble(3)));
                    }
                    cursor.close();
                }

                mCurrLatitude = intent.getDoubleExtra("lat", 0);
                mCurrLongitude = intent.getDoubleExtra("lon", 0);
                mMaxSpeed = intent.getFloatExtra("max_speed", 0);
                mCurrSpeed = intent.getFloatExtra("curr_speed", 0);
                // Called before the camera move because it creates the polyline from the restored
                // points and applies the saved pause state; the position marker already exists
                // from initView.
                restartCycling();

                LatLng position = new LatLng(mCurrLatitude, mCurrLongitude);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, mCurrMapZoom);
                mAMap.moveCamera(cameraUpdate);
                mCurrPositionMarker.setPosition(position);

            } else if("Talletia.Action.Cycling.Distance.Change".equals(action)) {
                float speed = intent.getFloatExtra("speed", 0);
                int distance = intent.getIntExtra("distance", 0);
                mCyclingDistance = distance;
                mCurrSpeed = speed;
                // The maximum only grows. Example: values 12.0, 9.5 and 14.2 leave 14.2.
                mMaxSpeed = Math.max(mCurrSpeed, mMaxSpeed);
                // Speeds below 2 pause the ride and speeds of 2 or more resume it. Example: 1.5
                // while running calls pauseCycling, a later 3.0 calls resumeCycling, and repeated
                // readings on the same side change nothing.
                if(mCurrSpeed < 2){
                    if(!mIsCyclingPause){
                        pauseCycling();
                    }
                }else{
                    if(mIsCyclingPause){
                        resumeCycling();
                    }
                }
                updateDataPanel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycling);

        initView(savedInstanceState);

        if(BleCmdTools.isBLESupported(this)){
            bindService(new Intent(this, TalletiaWatchConnectingService.class), mBleServiceConnection,
                    BIND_AUTO_CREATE);
        }

        startService(new Intent(this, TalletiaCyclingService.class));
        bindService(new Intent(this, TalletiaCyclingService.class), mCyclingServiceConnection, 
                BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("Talletia.Action.Cycling.Start");
        filter.addAction("Talletia.Action.Cycling.Restart");
        filter.addAction("Talletia.Action.Cycling.Location.Changge");
        filter.addAction("Talletia.Action.Cycling.Duration.Update");
        filter.addAction("Talletia.Action.Cycling.Distance.Change");
        // From Android 13 a runtime receiver must declare whether it is exported; it is registered
        // as not exported, so only broadcasts sent within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        // Draws zeroes so the panel is not empty before the first broadcast.
        updateDataPanel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(BleCmdTools.isBLESupported(this)){
            unbindService(mBleServiceConnection);
        }
        unbindService(mCyclingServiceConnection);
        unregisterReceiver(mReceiver);

        if(!mIsCycling){
            stopService(new Intent(this, TalletiaCyclingService.class));
        }

        if(mHandler != null){
            // Drops a pending countdown tick so handleMessage cannot run after teardown.
            mHandler.removeMessages(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            if(REQUEST_CODE_IMAGE_CAPTURE == requestCode){
                PhotoModel model = new PhotoModel();
                // mCurImagePath was set in onClick just before the camera was launched. The camera
                // writes the image there, so the result intent is not read here.
                model.path = mCurImagePath;
                model.timestamp = System.currentTimeMillis();

                Intent intent = new Intent(this, CyclingPhotoAddActivity.class);
                intent.putExtra("photo", model);
                startActivityForResult(intent, REQUEST_CODE_IMAGE_ADD);

            }else if(REQUEST_CODE_IMAGE_ADD == requestCode){
                // The photo-add screen returns the photo, possibly edited. It is kept locally for
                // the final record and also sent to the service together with its timestamp.
                PhotoModel model = data.getParcelableExtra("photo");
                mPhotoList.add(model);

                try {
                    mCyclingBinder.addPhoto(model.path, model.timestamp);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMapLoaded() {
        
    }

    @Override
    public void onBackPressed() {
        if (!mIsCycling) {
            finish();
        } else {
            showConfirmDialog();
        }
    }

    @SuppressLint("CutPasteId") 
    private void initView(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.activty_cycling_content_map);
        // The map view needs the saved state forwarded so it can restore its own state.
        mMapView.onCreate(savedInstanceState);

        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.setOnMapLoadedListener(this);
        mAMap.setOnMarkerClickListener(this);
        mAMap.setInfoWindowAdapter(this);
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                // The zoom is recorded only when a camera change finishes, so intermediate zoom
                // levels during a gesture are ignored.
                mCurrMapZoom = position.zoom;
            }

            @Override
            public void onCameraChange(CameraPosition arg0) {
            }
        });

        // The current-position marker is created once here and later only moved. It carries no
        // object, so onMarkerClick does not treat it as a station.
        MarkerOptions option = new MarkerOptions();
        option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_current_position));
        mCurrPositionMarker = mAMap.addMarker(option);
        // Centres the icon on the coordinate instead of the default bottom-centre anchor.
        mCurrPositionMarker.setAnchor(0.5f, 0.5f);

        mStationBtn = (ImageView) findViewById(R.id.layout_cycling_data_panel_station_btn);
        mStationBtn.setOnClickListener(this);
        mStationRefreshBtn = (ImageView) findViewById(R.id.layout_cycling_data_panel_station_refresh_btn);
        mStationRefreshBtn.setOnClickListener(this);
        findViewById(R.id.layout_cycling_data_panel_arrow_btn).setOnClickListener(this);
        findViewById(R.id.layout_cycling_data_panel_location_btn).setOnClickListener(this);
        
        mCameraBtn = findViewById(R.id.activity_cycling_camera_btn);
        // Photos are only allowed during a ride. startCycling and restartCycling enable this
        // button.
        mCameraBtn.setEnabled(false);
        mCameraBtn.setOnClickListener(this);

        mCyclingButton = (ImageButton) findViewById(R.id.activity_cycling_start_riding_btn);
        mCyclingButton.setOnClickListener(this);

        mCountDownLayout = findViewById(R.id.activity_cycling_count_down_layout);
        mCountDownView = (TextView) findViewById(R.id.activity_cycling_count_down_view);

        mDataPanelArrowView = (ImageButton) findViewById(R.id.layout_cycling_data_panel_arrow_btn);
        mDataPanelSmallLayout = findViewById(R.id.layout_cycling_data_panel_small_layout);
        mDataPanelNormalLayout = findViewById(R.id.layout_cycling_data_panel_normal_layout);
        mDataPanelSmallTimeLayout = findViewById(R.id.layout_cycling_data_panel_small_time_layout);
        mDataPanelOptionLayout = findViewById(R.id.layout_cycling_data_panel_option_layout);
        mDataPanelSmallLeftUnitView = (TextView) findViewById(R.id.layout_cycling_data_panel_small_left_unit);
        mTranslucentLayer = (ImageView) findViewById(R.id.activity_cycling_translucent_layer);

        mDistanceViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_distance_value);
        mSpeedViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_speed_value);
        mTimeViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_time_value);
        mMaxSpeedViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_small_right_value);
        mAverageSpeedViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_small_left_value);
        mPauseViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_pause);
        mPauseViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_pause);

        mSpeedViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_right_value);
        mDistanceViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_left_value);
        mTimeViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_time_value);

        mBackBtn = (ImageView) findViewById(R.id.activity_cycling_back_btn);
        mBackBtn.setOnClickListener(this);
    }

    /**
     * The file path handed to the last camera launch, read back in onActivityResult.
     */
    private String mCurImagePath;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_cycling_back_btn: {
            onBackPressed();
            break;
        }
        case R.id.activity_cycling_camera_btn: {
            // The camera branch requires usable external storage and an active ride. The first
            // failing check shows a toast and breaks without launching anything.
            if(!Tools.isExternalStorageAvailable()){
                Toast.makeText(this, R.string.sdcard_unavailable, Toast.LENGTH_SHORT).show();
                break;
            }
            if(!mIsCycling){
                Toast.makeText(this, "请先开始骑行", Toast.LENGTH_SHORT).show();
                break;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File path = ImageTools.generateRandomCameraPath();
            mCurImagePath = path.toString();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(path));
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
            break;
        }
        case R.id.activity_cycling_start_riding_btn: {
            // The countdown only starts when GPS is on. Otherwise checkGPSEnable has already shown
            // the settings dialog and nothing else changes.
            if(checkGPSEnable()){
                mCyclingCountDown = 5;
                v.setVisibility(View.GONE);
                mCountDownLayout.setVisibility(View.VISIBLE);
                mCountDownView.setText("5");
                // The first tick fires one second later. handleMessage posts each following tick
                // while the count is above zero.
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
            break;
        }
        case R.id.layout_cycling_data_panel_location_btn: {
            // Uses the last fix, not the map centre, and keeps the current zoom. With no fix yet
            // the camera stays put and a toast is shown.
            if (mCurrLatitude != 0 && mCurrLongitude != 0) {
                LatLng newPosition = new LatLng(mCurrLatitude, mCurrLongitude);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newPosition, mCurrMapZoom);
                mAMap.moveCamera(cameraUpdate);
            }else{
                Toast.makeText(this, R.string.location_unavailable, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case R.id.layout_cycling_data_panel_station_btn: {
            // Toggles station display. Showing issues a search and creates an empty marker list
            // for postResult to fill. Hiding removes every marker and sets the list to null, which
            // tells postResult to discard late results.
            mIsStationShown = !mIsStationShown;
            if (mIsStationShown) {
                searchStationByNetwork();
                mStationRefreshBtn.setVisibility(View.VISIBLE);
                mStationBtn.setImageResource(R.drawable.btn_station);
                mStationList = new ArrayList<Marker>();
            } else {
                mStationRefreshBtn.setVisibility(View.INVISIBLE);
                mStationBtn.setImageResource(R.drawable.btn_station_green);
                if (mStationList != null) {
                    Iterator<Marker> iterator = mStationList.iterator();
                    while (iterator.hasNext()) {
                        Marker marker = iterator.next();
                        marker.remove();
                    }
                    mStationList = null;
                }
            }
            break;
        }
        case R.id.layout_cycling_data_panel_station_refresh_btn: {
            // Searches again around the current camera target; postResult replaces the old
            // markers.
            searchStationByNetwork();
            break;
        }
        case R.id.layout_cycling_data_panel_arrow_btn: {
            startChangePanelAnimation();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Returns true only when the GPS provider is enabled. When it is off, this shows a dialog that
     * can open the location settings and returns false. A SecurityException from the location
     * manager shows a toast and also returns false.
     */
    private boolean checkGPSEnable() {
        boolean isEnable = false;
        LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        try {
            isEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isEnable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_enable_gps);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The settings screen is started as a new task. If the location settings
                        // screen cannot be found, the general settings screen is tried instead,
                        // and a failure there is ignored.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Location settings not available, fall back to the general settings
                            intent.setAction(Settings.ACTION_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } catch (SecurityException e) {
            showToast(R.string.location_service_network_unavailable);
        }
        return isEnable;
    }

    private void updateDataPanel() {
        // Example: duration 3725, distance 12345 and speed 18.25 give time "01:02:05", distance
        // "12.3" and speed "18.3" (rounded by the formatter). Both time views are written on every
        // call, whichever panel is showing.
        String speed = String.format(Locale.getDefault(), "%.1f", mCurrSpeed);
        String distance = String.format(Locale.getDefault(), "%.1f", mCyclingDistance / 1000f);

        int seconds = mCyclingDuration % 60;
        int minutes = mCyclingDuration / 60 % 60;
        int hours = mCyclingDuration / 3600;

        String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes,
                seconds);
        mTimeViewNormal.setText(time);
        mTimeViewSmall.setText(time);

        if (mIsNormalPanel) {
            mDistanceViewNormal.setText(distance);
            mSpeedViewNormal.setText(speed);

            // Distance divided by seconds, times 3.6. Example: 12345 * 3.6 / 3725 = 11.93, shown
            // as "11.9". A duration of 0 gives 0 instead of a division by zero.
            float average = mCyclingDuration == 0 ? 0 : mCyclingDistance * 3.6f / mCyclingDuration;
            String maxSpeed = String.format(Locale.getDefault(), "%.1f", mMaxSpeed);
            String aveSpeed = String.format(Locale.getDefault(), "%.1f", average);
            mMaxSpeedViewNormal.setText(maxSpeed);
            mAverageSpeedViewNormal.setText(aveSpeed);
        } else {
            // In the compact panel the shared left and right value views show distance and current
            // speed instead of average and maximum.
            mDistanceViewSmall.setText(distance);
            mSpeedViewSmall.setText(speed);
        }
    }

    /**
     * Starts only the first stage of the panel switch; CyclingAnimationListener chains the rest in
     * its end callbacks. Compact to full fades out the option and time rows, and the end of the
     * option fade starts the expand. Full to compact runs four 500 ms animations together, and the
     * end of the collapse starts the option fade-in.
     */
    private void startChangePanelAnimation() {

        if (!mIsNormalPanel) {
            // 从Small到Normal
            // 1. 使当前界面渐隐
            AlphaAnimation alphaHideAnimation = new AlphaAnimation(1.0f, 0);
            alphaHideAnimation.setDuration(250);
            alphaHideAnimation
                    .setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_OPTION_GRADIENT_HIDE));
            mDataPanelOptionLayout.startAnimation(alphaHideAnimation);
            
            AlphaAnimation alphaHideAnimation2 = new AlphaAnimation(1.0f, 0);
            alphaHideAnimation2.setDuration(250);
            mDataPanelSmallTimeLayout.startAnimation(alphaHideAnimation2);
            
        } else {
            // 从Normal到Small
            // 1. 使Arrow向下移动一个单位
            TranslateAnimation downAnimation = new TranslateAnimation(0, 0, 0, mDataPanelNormalLayout.getHeight());
            downAnimation.setDuration(500);
            downAnimation.setFillAfter(true);
            mDataPanelArrowView.startAnimation(downAnimation);

            // 2. 使半透明层渐隐
            AlphaAnimation alphaDownAnimation = new AlphaAnimation(1.0f, 0);
            alphaDownAnimation.setFillAfter(true);
            alphaDownAnimation.setDuration(500);
            mTranslucentLayer.startAnimation(alphaDownAnimation);

            // 3. 使Normal面板收缩到Small面板的位置
            ScaleAnimation scaleDownAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 1);
            scaleDownAnimation.setDuration(500);
            scaleDownAnimation.setFillAfter(true);
            scaleDownAnimation
                    .setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_SCALE_DOWN));
            mDataPanelNormalLayout.startAnimation(scaleDownAnimation);

            // 4.时间面板显示出来
            AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1.0f);
            alphaAnimation2.setFillAfter(true);
            alphaAnimation2.setDuration(500);
            alphaAnimation2
                    .setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_SMALL_GRADIENT_SHOW));
            // The end of this fade sets mIsNormalPanel to false, so the compact values are written
            // only once the time row is visible.
            mDataPanelSmallTimeLayout.startAnimation(alphaAnimation2);
        }
    }

    private void showConfirmDialog() {
        // The negative button does nothing, so the dialog just closes and the ride continues.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_end_riding);
        builder.setNegativeButton(R.string.riding_end_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.riding_end_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the service before building the record, then tells the watch the ride
                // ended. The record is filled from the activity's fields, not from the service.
                stopService(new Intent(CyclingActivity.this, TalletiaCyclingService.class)); 
                if(mWatchBinder != null){
                    mWatchBinder.endCycling();
                }

                RecordModel record = new RecordModel();
                record.id = mRecordId;
                record.distance = mCyclingDistance;
                record.duration = mCyclingDuration;
                record.photoList = mPhotoList;
                // The record id also serves as the start time, matching the current-time default
                // used when the broadcast carries no id.
                record.startTime = mRecordId;
                record.endTime = System.currentTimeMillis();
                record.maxSpeed = mMaxSpeed;
                record.from = 1;
                record.city = mCurrCity;
                record.user = new UserInfoModel();
                record.user.name = SharedPreferencesTools.getFullname(CyclingActivity.this);
                record.user.avatar_url = SharedPreferencesTools.getUserAvatar(CyclingActivity.this);
                record.user.uid = SharedPreferencesTools.getMyUid(CyclingActivity.this);

                Intent intent = new Intent(CyclingActivity.this, CyclingRecordEditActivity.class);
                intent.setAction("Talletia.Action.Track.Create");
                intent.putExtra("data", record);
                startActivity(intent);
                // finish runs while mIsCycling is still true, so onDestroy does not stop the
                // service again.
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a progress dialog while the request runs; postResult dismisses it. Without a
     * connection only a toast is shown.
     */
    private void searchStationByNetwork() {
        boolean connected = Tools.getConnectNetState(this);
        if (connected) {
            showProgressDialog("正在查找周围的骑行站点");
            SearchStationRequest request = new SearchStationRequest(this, REQUEST_CODE_SEARCH_STATION);

            CameraPosition curPosition = mAMap.getCameraPosition();

            // Searches around what the user is looking at (the camera target) and falls back to
            // the last fix only when the map has no camera position.
            if (curPosition != null) {
                request.setData("xm", curPosition.target.longitude, curPosition.target.latitude);
            } else {
                request.setData("xm", mCurrLongitude, mCurrLatitude);
            }
            request.setToken(SharedPreferencesTools.getToken(this), null);
            request.execute();
            setNetworkRequest(request);

        } else {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    // 开始骑行
    private void startCycling() {
        mIsCycling = true;
        mIsCyclingPause = false;
        mRoutePoints.clear();
        mRoutePoints.add(new LatLng(mCurrLatitude, mCurrLongitude));
        PolylineOptions options = new PolylineOptions();
        options.addAll(mRoutePoints);
        options.width(9);
        options.color(Color.BLUE);
        mCyclingRoute = mAMap.addPolyline(options);
        
        mDataPanelArrowView.setBackgroundResource(R.drawable.bg_cycling_data_panel_top_normal);
        mDataPanelSmallLayout.setBackgroundResource(R.drawable.bg_cycling_data_panel_bottom_normal);
        mCameraBtn.setEnabled(true);
        mBackBtn.setBackgroundResource(R.drawable.btn_cycling_stop);

        if(mWatchBinder != null){
            mWatchBinder.startCycling();
        }

        // Looks up the city of the start point asynchronously with a 200 radius;
        // onRegeocodeSearched stores the result for the final record.
        GeocodeSearch geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mCurrLatitude,
                mCurrLongitude), 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    private void restartCycling() {
        // Builds the polyline from the restored points without seeding a new one, then redraws the
        // pause state that came with the Restart broadcast.
        PolylineOptions options = new PolylineOptions();
        options.addAll(mRoutePoints);
        options.width(9);
        options.color(Color.BLUE);
        mCyclingRoute = mAMap.addPolyline(options);
        if(!mIsCyclingPause){
            resumeCycling();
        }else{
            pauseCycling();
        }
        mCameraBtn.setEnabled(true);
        mBackBtn.setBackgroundResource(R.drawable.btn_cycling_stop);
        updateDataPanel();
    }

    private void pauseCycling() {
        // Only changes the flag and visuals. The counters keep running, and the duration still
        // comes from the service.
        mIsCyclingPause = true;
        mPauseViewNormal.setVisibility(View.VISIBLE);
        mPauseViewSmall.setVisibility(View.VISIBLE);
        
        mDataPanelArrowView.setBackgroundResource(R.drawable.bg_cycling_data_panel_top_pause);
        mDataPanelSmallLayout.setBackgroundResource(R.drawable.bg_cycling_data_panel_bottom_pause);
    }

    private void resumeCycling() {
        mIsCyclingPause = false;
        mPauseViewNormal.setVisibility(View.GONE);
        mPauseViewSmall.setVisibility(View.GONE);
        
        mDataPanelArrowView.setBackgroundResource(R.drawable.bg_cycling_data_panel_top_normal);
        mDataPanelSmallLayout.setBackgroundResource(R.drawable.bg_cycling_data_panel_bottom_normal);
    }

    @Override
    public void postResult(int requestCode, int resultCode, Object resultData) {

        dismissProgressDialog();

        if (requestCode == REQUEST_CODE_SEARCH_STATION) {
            if (resultCode == 0) {
                // Results arriving after the user hid stations are dropped; the old markers are
                // removed before new ones are added, so repeated refreshes do not stack markers.
                if (mIsStationShown) {
                    if (mStationList != null) {
                        Iterator<Marker> iterator = mStationList.iterator();
                        while (iterator.hasNext()) {
                            Marker marker = iterator.next();
                            marker.remove();
                        }
                        mStationList.clear();
                    }
                    ArrayList<StationModel> list = (ArrayList<StationModel>) resultData;
                    Iterator<StationModel> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        StationModel station = iterator.next();
                        Marker curMarker = mAMap
                                .addMarker(
                                        new MarkerOptions()
                                                .position(
                                                        new LatLng(station.lat, station.lon))
                                                .title(station.name)
                                                .snippet("")
                                                .icon(BitmapDescriptorFactory
                                                        .fromResource(R.drawable.ico_station_2x))
                                                .perspective(false).draggable(false));
                        // The station model is attached to the marker. onMarkerClick uses its
                        // presence to tell station markers apart, and getInfoWindow reads it back.
                        curMarker.setObject(station);
                        mStationList.add(curMarker);
                    }
                }
            } else if (resultData != null && resultData instanceof String) {
                Toast.makeText(this, resultData.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean isStationMarker = false;
        if (marker.getObject() != null) {
            if (mCurrClickMarker != marker) {
                if (mCurrClickMarker != null) {
                    mCurrClickMarker
                            .setIcon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ico_station_2x));
                }
                mCurrClickMarker = marker;
                mCurrClickMarker.setIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ico_station_1_2x));
                mCurrClickMarker.showInfoWindow();
            }
            isStationMarker = true;
        }
        return isStationMarker;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here while getInfoWindow returns a view makes the map use that view as
        // the whole window.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The window is inflated fresh on every call, reading the station attached to the marker
        // and measuring from the last fix.
        View layout = getLayoutInflater().inflate(R.layout.layout_station_info_window, null);
        StationModel station = (StationModel) marker.getObject();
        TextView nameView = (TextView) layout.findViewById(R.id.layout_station_name);
        nameView.setText(station.name);

        TextView seatCountView = (TextView) layout
                .findViewById(R.id.layout_station_seat_count_value);
        seatCountView.setText(String.valueOf(station.EmptyBPillarCount));

        TextView bicycleCountView = (TextView) layout
                .findViewById(R.id.layout_station_bicycle_count_value);
        bicycleCountView.setText(String.valueOf(station.UsefulBicycleCount));
        
        // Distances of 1000 or more are shown in km with one decimal, smaller ones as whole
        // metres. Example: 1234.5 gives "1.2km", and 850.7 gives "850m" because the cast
        // truncates.
        float distanceF = Tools.calcDistFromAToB(mCurrLatitude, mCurrLongitude, (float)station.lat, (float)station.lon);
        String str_distance;
        if (distanceF >= 1000) {
            str_distance = String.format(Locale.getDefault(), "%.1fkm", distanceF / 1000);
        } else {
            int dis = (int) distanceF;
            str_distance = String.format(Locale.getDefault(), "%dm", dis);
        }
        TextView distanceView = (TextView) layout
                .findViewById(R.id.layout_station_distance_value);
        distanceView.setText(str_distance);
        
        layout.findViewById(R.id.layout_station_close_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Closing resets the marker to the normal icon and clears the selection, so the
                // next click on it opens the window again.
                mCurrClickMarker.hideInfoWindow();
                mCurrClickMarker.setIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ico_station_2x));
                mCurrClickMarker = null;
            }
        });

        return layout;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // Only rCode 0 is accepted. On any other code, or an empty result, mCurrCity keeps its
        // previous value.
        if(rCode == 0){
            if(regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null){
                mCurrCity = regeocodeResult.getRegeocodeAddress().getCity();
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
    }

    /**
     * Drives the start countdown. Every message on mHandler is taken as one tick, so only what=0
     * ticks may be posted. From 5 the view shows 4, 3, 2, 1 at one-second steps, and the fifth
     * tick starts the ride.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Stops ticking once the activity is finishing; no new tick is posted.
        if(isFinishing()){
            return true;
        }
        mCyclingCountDown --;
        if(mCyclingCountDown > 0){
            mCountDownView.setText(String.valueOf(mCyclingCountDown));
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }else{
            mCountDownLayout.setVisibility(View.GONE);
            // On the last tick the service is asked to start only when a fix exists. Without a fix
            // the start button comes back so the user can try again.
            if (mCurrLatitude != 0 && mCurrLongitude != 0) {
                try {
                    mCyclingBinder.startCycling();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else{
                mCyclingButton.setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.location_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
    
    /**
     * Works with mCurrLatitude and mCurrLongitude still holding the previous fix, so the distance
     * step can measure from the old point; they are overwritten only at the end. Example: previous
     * distance 100 and a 7.8 step give 107.
     */
    public void updateLocation(double latitude, double longitude, float speed){
        
        // An exact (0, 0) fix is treated as no fix and ignored.
        if(longitude == 0 && latitude == 0){
            return;
        }
        if(mIsCycling && speed != -1){
            mCurrSpeed = speed;
            // A slow reading pauses the ride, reports speed 0 to the panel and the watch, and
            // returns early. The marker, route and distance are not updated until a faster reading
            // arrives.
            if(mCurrSpeed < 2){
                if(!mIsCyclingPause){
                    pauseCycling();
                }
                mCurrSpeed = 0;
                if(mWatchBinder != null){
                    mWatchBinder.updateCyclingLocation(mCyclingDistance, mCurrSpeed, (float)longitude, (float)latitude);
                }
                updateDataPanel();
                return;
            }
            if(mIsCyclingPause){
                resumeCycling();
            }
        }

        // A fix identical to the last one is ignored. While riding, the camera follows every fix;
        // otherwise it only jumps on the first fix.
        if (latitude != mCurrLatitude || longitude != mCurrLongitude) {
            LatLng newPosition = new LatLng(latitude, longitude);
            if(mIsCycling){
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newPosition, mCurrMapZoom);
                mAMap.moveCamera(cameraUpdate);
            }else if(mCurrLatitude == 0 && mCurrLongitude == 0){
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newPosition, mCurrMapZoom);
                mAMap.moveCamera(cameraUpdate);
            }
            mCurrPositionMarker.setPosition(newPosition);
            if(mIsCycling){
                mRoutePoints.add(newPosition);
                mCyclingRoute.setPoints(mRoutePoints);
                // The size check guards the distance step when the route holds only the point just
                // added. The step always measures from the previous stored fix.
                if(mRoutePoints.size() > 1){
                    float previousDistance = mCyclingDistance;
                    mCyclingDistance = (int) (previousDistance +
                            Tools.calcDistFromAToB(mCurrLatitude, mCurrLongitude, latitude, longitude));
                }

                mMaxSpeed = Math.max(mCurrSpeed, mMaxSpeed);
                updateDataPanel();

                if(mWatchBinder != null){
                    mWatchBinder.updateCyclingLocation(mCyclingDistance, mCurrSpeed, (float)longitude, (float)latitude);
                }
            }
            mCurrLatitude = latitude;
            mCurrLongitude = longitude;
        }
    }

    /**
     * Logs every location and provider callback through MyLog under the "talletia" tag without
     * changing any state.
     */
    private class DebugLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            MyLog.d("talletia", "on location change for debug " + location.getProvider() + " "
                    + location.getLatitude() + " " + location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            MyLog.d("talletia", "on status change for debug " + provider + " " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            MyLog.d("talletia", "on provider enable " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            MyLog.d("talletia", "on provider disable " + provider);
        }
    }
    
    /**
     * Each instance carries one action code that decides what happens when its animation starts
     * and ends. The codes link the panel-switch stages into a chain.
     */
    private class CyclingAnimationListener implements Animation.AnimationListener {

        private static final int ACTION_PANEL_SCALE_DOWN = 1;
        private static final int ACTION_PANEL_SMALL_GRADIENT_SHOW = 2;
        private static final int ACTION_PANEL_OPTION_GRADIENT_SHOW = 3;
        private static final int ACTION_PANEL_SMALL_GRADIENT_HIDE = 4;
        private static final int ACTION_PANEL_SCALE_UP = 5;
        private static final int ACTION_ARROW_TRANSLATE_UP = 6;
        private static final int ACTION_TRANSLUCENT_SHOW = 7;
        private static final int ACTION_PANEL_OPTION_GRADIENT_HIDE = 8;

        private final int mAction;

        private CyclingAnimationListener(int action) {
            this.mAction = action;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            switch (mAction) {
            case ACTION_PANEL_OPTION_GRADIENT_SHOW: {
                mDataPanelOptionLayout.setVisibility(View.VISIBLE);
                break;
            }
            case ACTION_PANEL_SMALL_GRADIENT_SHOW: {
                mDataPanelSmallTimeLayout.setVisibility(View.VISIBLE);
                mDataPanelArrowView.setImageResource(R.drawable.ico_arrow_up);
                break;
            }
            case ACTION_TRANSLUCENT_SHOW: {
                mTranslucentLayer.setVisibility(View.VISIBLE);
                break;
            }
            case ACTION_PANEL_SCALE_DOWN: {
                // Once collapsing starts, the compact left value view will show distance, so its
                // unit label is switched.
                mDataPanelSmallLeftUnitView.setText(R.string.unit_distance);
                break;
            }
            case ACTION_PANEL_SCALE_UP: {
                mDataPanelNormalLayout.setVisibility(View.VISIBLE);
                break;
            }
            case ACTION_PANEL_SMALL_GRADIENT_HIDE: {
                break;
            }
            default: {
                break;
            }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            switch (mAction) {
            // The animations with fillAfter keep their final transform until cleared. Each view is
            // set to its real end visibility before the animations are cleared, so nothing flashes
            // back to full size, and then the option row fades in.
            case ACTION_PANEL_SCALE_DOWN: {
                // 收缩完成后隐藏Normal面板，再渐显选项面板
                mTranslucentLayer.setVisibility(View.GONE);
                mDataPanelNormalLayout.setVisibility(View.GONE);
                mDataPanelArrowView.clearAnimation();
                mDataPanelNormalLayout.clearAnimation();
                mTranslucentLayer.clearAnimation();
                mDataPanelSmallTimeLayout.clearAnimation();
                AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1.0f);
                alphaAnimation2.setDuration(250);
                alphaAnimation2
                        .setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_OPTION_GRADIENT_SHOW));
                mDataPanelOptionLayout.startAnimation(alphaAnimation2);
                break;
            }
            case ACTION_PANEL_SCALE_UP: {
                mDataPanelNormalLayout.clearAnimation();
                mDataPanelSmallTimeLayout.clearAnimation();
                mTranslucentLayer.clearAnimation();
                break;
            }
            // The flag flips only after the time row has fully faded in, and the panel is redrawn
            // at once in compact form.
            case ACTION_PANEL_SMALL_GRADIENT_SHOW: {
                // 透明度结束时，更新Small面板上的时间信息，
                mDataPanelSmallTimeLayout.clearAnimation();
                mIsNormalPanel = false;
                updateDataPanel();
                break;
            }
            case ACTION_PANEL_SMALL_GRADIENT_HIDE: {
                mDataPanelSmallTimeLayout.clearAnimation();
                mDataPanelSmallTimeLayout.setVisibility(View.GONE);
                break;
            }
            case ACTION_PANEL_OPTION_GRADIENT_SHOW: {
                mDataPanelOptionLayout.clearAnimation();
                break;
            }
            case ACTION_ARROW_TRANSLATE_UP: {
                mDataPanelArrowView.clearAnimation();
                // The arrow ends pointing down while the full panel is showing; the compact
                // fade-in sets it pointing up.
                mDataPanelArrowView.setImageResource(R.drawable.ico_arrow_down);
                break;
            }
            case ACTION_PANEL_OPTION_GRADIENT_HIDE: {
                // 渐隐结束时，切回Normal面板并更新数据
                mDataPanelOptionLayout.setVisibility(View.GONE);
                mDataPanelOptionLayout.clearAnimation();
                mDataPanelSmallTimeLayout.setVisibility(View.GONE);
                mDataPanelSmallTimeLayout.clearAnimation();
                // The left value view shows average speed again in the full panel, so its unit is
                // switched back before the values are redrawn.
                mDataPanelSmallLeftUnitView.setText(R.string.unit_speed);
                mIsNormalPanel = true;
                updateDataPanel();
                // 将Normal面板从Small面板中展开
                ScaleAnimation scaleUpAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 1);
                scaleUpAnimation.setDuration(500);
                scaleUpAnimation.setFillAfter(true);
                scaleUpAnimation.setFillEnabled(true);
                scaleUpAnimation
                        .setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_SCALE_UP));
                mDataPanelNormalLayout.startAnimation(scaleUpAnimation);

                // 箭头向上移动一个单位
                TranslateAnimation upAnimation = new TranslateAnimation(0, 0,
                        mDataPanelNormalLayout.getHeight(), 0);
                upAnimation.setDuration(500);
                upAnimation.setFillBefore(true);
                upAnimation
                        .setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_ARROW_TRANSLATE_UP));
                mDataPanelArrowView.startAnimation(upAnimation);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation
                        .setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_TRANSLUCENT_SHOW));
                mTranslucentLayer.startAnimation(alphaAnimation);
                break;
            }
            default: {
                break;
            }
            }
        }
    }
}
