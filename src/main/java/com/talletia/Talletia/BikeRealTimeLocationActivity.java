/*
 * Polls the server for the bike's current position and shows it on an AMap map through the map's
 * own my-location layer, drawn with a bike icon. getBikeLocationByNetwork starts a request and
 * disables the spinning refresh button. postResult re-enables the button, feeds a successful fix
 * to the listener the map supplied through activate, moves the camera there and schedules the next
 * poll ten seconds later through the handler. onPause stops the timer and flags replies to be
 * dropped, and onResume restarts polling when no request is in flight.
 */
package com.talletia.Talletia;

import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.talletia.model.LocationModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetBikeLocationRequest;
import com.talletia.tools.MyLog;
import com.talletia.tools.Tools;

/**
 * show real time location of bike
 *
 */
public class BikeRealTimeLocationActivity extends MapActivity implements AMap.OnMapLoadedListener,
        AMap.OnCameraChangeListener, NetworkClient, View.OnClickListener, Handler.Callback, LocationSource {
    private static final int NETWORK_REQUEST_CODE_GET_BIKE_LOCATION = 0;

    private static final int MSG_GET_BIKE_LOCATION_TIMER = 0;

    private OnLocationChangedListener mOnLocationChangedListener;

    Handler mHandler;

    /**
     * True between onPause and onResume; postResult checks it to skip drawing and rescheduling
     * while the screen is hidden.
     */
    private boolean mPause = false;
    
    /**
     * The zoom kept across refreshes: it starts at 16 and then follows the user's last finished
     * camera change, so each recentring keeps the user's zoom.
     */
    private float mCurrMapZoom = 16;

    private ImageButton mRefreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(this);
        setContentView(R.layout.activity_bike_real_time_location);
        initView(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
        mHandler.removeMessages(MSG_GET_BIKE_LOCATION_TIMER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPause = false;
        // A disabled button means a request is already in flight and its reply will re-enable the
        // button, so polling is not started twice.
        if (mRefreshButton.isEnabled()) {
            getBikeLocationByNetwork();
        }
    }

    private void initView(Bundle savedInstanceState) {
        setTitle(R.string.bike_setting_real_time_location);
        mMapView = (MapView) findViewById(R.id.activity_bike_real_time_location_map);
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.setOnMapLoadedListener(this);
        mAMap.setOnCameraChangeListener(this);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // The map's my-location marker is reused to draw the bike, with an accuracy circle around
        // it.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ico_car_2x)); 
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
        myLocationStyle.strokeWidth(.1f);
        mAMap.setMyLocationStyle(myLocationStyle);
        // This activity acts as the location source, so the map draws the positions that
        // postResult pushes to it.
        mAMap.setLocationSource(this);
        mAMap.setMyLocationEnabled(true);

        mRefreshButton = (ImageButton) findViewById(R.id.activity_bike_real_time_location_refresh);
        mRefreshButton.setOnClickListener(this);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        mCurrMapZoom = position.zoom;
    }
    
    @Override
    public void onCameraChange(CameraPosition arg0) {
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void postResult(int requestCode, int resultCode, Object resultData) {
        if (isFinishing()) {
            return;
        }

        if (requestCode == NETWORK_REQUEST_CODE_GET_BIKE_LOCATION && !mPause) {
            MyLog.d("talletia", "get location " + resultCode);
            // 多次更新位置
            mHandler.sendEmptyMessageDelayed(MSG_GET_BIKE_LOCATION_TIMER, 10 * 1000);
            mRefreshButton.setEnabled(true);
            mRefreshButton.clearAnimation();
            if (resultCode == 0) {
                LocationModel location = (LocationModel) resultData;
                LatLng latlng = new LatLng(location.lat, location.lon);

                // A Location is built by hand because the map's listener takes that type. The
                // provider is set to GPS and the speed to 0, and the server's accuracy sets the
                // circle radius.
                Location loc = new Location(LocationManager.GPS_PROVIDER);
                loc.setSpeed(0);
                loc.setLatitude(location.lat);
                loc.setLongitude(location.lon);
                loc.setAccuracy(location.accuracy);
                loc.setTime(location.timestamp);
                // This is null until the map calls activate and again after deactivate; in that
                // case the fix only moves the camera.
                if (mOnLocationChangedListener != null) {
                    mOnLocationChangedListener.onLocationChanged(loc);
                }

                Toast.makeText(this, "recv loc " + Tools.formatTime(location.timestamp),
                        Toast.LENGTH_SHORT).show();
                // Uses the saved zoom, for example 16 on the first load, or whatever level the
                // user last zoomed to.
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, mCurrMapZoom));
            }
        } else if (requestCode == NETWORK_REQUEST_CODE_GET_BIKE_LOCATION) {
            // A reply that arrives while paused is dropped, but the button is reset so that
            // onResume polls again.
            mRefreshButton.setEnabled(true);
            mRefreshButton.clearAnimation();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_bike_real_time_location_refresh:
            getBikeLocationByNetwork();
            break;
        default:
            break;
        }
    }

    private void getBikeLocationByNetwork() {
        // Without a connection nothing is sent and no timer is set, so polling stops until the
        // next refresh tap or resume.
        boolean state = Tools.getConnectNetState(this);
        if (state) {
            // Drops any scheduled poll so a manual refresh does not also queue a second request
            // ten seconds later.
            mHandler.removeMessages(MSG_GET_BIKE_LOCATION_TIMER);
            Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.anim_refresh_rotate);
            rotateAnim.setInterpolator(new LinearInterpolator());
            mRefreshButton.startAnimation(rotateAnim);
            mRefreshButton.setEnabled(false);
            GetBikeLocationRequest request = new GetBikeLocationRequest(this,
                    NETWORK_REQUEST_CODE_GET_BIKE_LOCATION);
            request.execute();
            // Registering the request with the base class cancels any earlier registered request
            // and lets onDestroy cancel this one.
            setNetworkRequest(request);
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_GET_BIKE_LOCATION_TIMER:
            getBikeLocationByNetwork();
            break;
        default:
            break;
        } 
        return true;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Called by the map after setMyLocationEnabled(true); postResult pushes each fix to this
        // listener.
        mOnLocationChangedListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mOnLocationChangedListener = null; 
    }
}
