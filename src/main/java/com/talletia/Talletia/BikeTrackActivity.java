/*
 * Shows the bike's recorded path for one day on an AMap map as a blue polyline with start and end
 * markers. A seekbar slides a current-position marker along the recorded points. On creation the
 * activity requests today's track from local midnight, and the refresh button offers today,
 * yesterday or a picked date, each turned into a midnight timestamp for searchBikeTrackByNetwork.
 * postResult stores the returned list in mTrack, which both the seekbar handler and the marker
 * objects read, and then redraws or hides the overlays. The info-window adapter shows any marker
 * whose object is a LocationModel as time, provider and accuracy.
 */
package com.talletia.Talletia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.talletia.model.LocationModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.SearchBikeTrackRequest;
import com.talletia.tools.MyLog;
import com.talletia.tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Show bike move history track.
 *
 */
public class BikeTrackActivity extends MapActivity implements AMap.OnMapLoadedListener, AMap.OnCameraChangeListener,
        View.OnClickListener, NetworkClient, SeekBar.OnSeekBarChangeListener, AMap.InfoWindowAdapter {
    private static final int NETWORK_REQUEST_CODE_SEARCH_BIKE_TRACK = 0;
    /**
     * 86,400,000 ms, which fits in an int; it is subtracted from today's midnight to get
     * yesterday's.
     */
    private static final int DAY_IN_MILLISECOND = 24 * 60 * 60 * 1000;
    private static final String TAG = BikeTrackActivity.class.getSimpleName();

    /**
     * The marker the seekbar moves along the track, anchored at its centre so the icon sits on the
     * point.
     */
    Marker mCurrentMarker;
    /**
     * Created on the first non-empty result, then reused with new points and shown or hidden on
     * later results.
     */
    private Polyline mBikeTrack;
    private Marker mStartMarker;
    private Marker mEndMarker;
    /**
     * Points from the last successful search, in server order. Seekbar progress is an index into
     * this list, so the list must be set before the seekbar moves.
     */
    ArrayList<LocationModel> mTrack;

    private SeekBar mSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_track);
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.activity_bike_track_map);
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.setOnMapLoadedListener(this);
        mAMap.setOnCameraChangeListener(this);
        mAMap.setInfoWindowAdapter(this);
        // All three markers are created once here; later results reposition them or hide them, and
        // no markers are added again.
        MarkerOptions option = new MarkerOptions();
        option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_current_position));
        option.title("");
        option.snippet("");
        option.perspective(false);
        option.draggable(false);
        mCurrentMarker = mAMap.addMarker(option);
        mCurrentMarker.setAnchor(.5f, .5f);
        
        MarkerOptions startOptions = new MarkerOptions();
        startOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_start_location));
        mStartMarker = mAMap.addMarker(startOptions);
        
        MarkerOptions endOptions = new MarkerOptions();
        endOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_end_location));
        mEndMarker = mAMap.addMarker(endOptions);

        // Midnight today in the device's time zone: a call at 15:42 gives 00:00:00.000 of the same
        // day, and that value is sent as the search date.
        Calendar cald = Calendar.getInstance();
        cald.set(Calendar.HOUR_OF_DAY, 0);
        cald.set(Calendar.MINUTE, 0);
        cald.set(Calendar.SECOND, 0);
        cald.set(Calendar.MILLISECOND, 0);
        long datetime = cald.getTimeInMillis();
        searchBikeTrackByNetwork(datetime);
        findViewById(R.id.activity_bike_track_refresh).setOnClickListener(this);

        mSeekBar = (SeekBar) findViewById(R.id.activity_bike_track_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    private void searchBikeTrackByNetwork(long date) {
        boolean state = Tools.getConnectNetState(this);
        if (state) {
            SearchBikeTrackRequest request = new SearchBikeTrackRequest(this, NETWORK_REQUEST_CODE_SEARCH_BIKE_TRACK);
            request.setData(date);
            request.execute();
            // Registering the request with the base class cancels any earlier search that is still
            // registered.
            setNetworkRequest(request);
        } else {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCameraChange(CameraPosition arg0) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition arg0) {
    }

    @Override
    public void onMapLoaded() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void postResult(int requestCode, int resultCode, Object resultData) {
        // A search with a non-zero result is ignored, so the track shown before stays on the map.
        if (requestCode == NETWORK_REQUEST_CODE_SEARCH_BIKE_TRACK && resultCode == 0) {
            mTrack = (ArrayList<LocationModel>) resultData;
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            // A null or empty list takes the else branch below and hides the overlays.
            if (mTrack != null && mTrack.size() > 0) {
                for (LocationModel location : mTrack) {
                    points.add(new LatLng(location.lat, location.lon));
                }

                if (mBikeTrack == null) {
                    PolylineOptions options = new PolylineOptions();
                    options.addAll(points);
                    options.width(9f);
                    options.color(Color.BLUE);
                    mBikeTrack = mAMap.addPolyline(options);
                } else {
                    mBikeTrack.setVisible(true);
                    mBikeTrack.setPoints(points);
                }
                
                mSeekBar.setVisibility(View.VISIBLE);
                // The max is the last index, so each seekbar step maps to one point; for example,
                // 5 points give a range of 0 to 4.
                mSeekBar.setMax(mTrack.size() - 1);
                mSeekBar.setProgress(0);
                // setProgress calls back only on a change, so the marker is moved here as well.
                onProgressChanged(mSeekBar, 0, false);

                LocationModel location = mTrack.get(0);
                mStartMarker.setVisible(true);
                mStartMarker.setPosition(new LatLng(location.lat, location.lon));
                // The marker's object carries the LocationModel so that getInfoContents can show
                // its details.
                mStartMarker.setObject(location);
                
                LocationModel endLocation = mTrack.get(mTrack.size() - 1);
                mEndMarker.setVisible(true);
                mEndMarker.setPosition(new LatLng(endLocation.lat, endLocation.lon));
                mEndMarker.setObject(endLocation);

                // The camera is fitted to all the points through calcRecordBounds rather than
                // centred on a single point.
                mAMap.moveCamera(calcRecordBounds(points, 16));
            } else {
                // The seekbar is hidden only when a polyline already exists; before the first
                // non-empty result it keeps its layout visibility.
                if (mBikeTrack != null) {
                    mBikeTrack.setVisible(false);
                    mSeekBar.setVisibility(View.GONE);
                }
                mStartMarker.setVisible(false);
                mEndMarker.setVisible(false);
                Toast.makeText(this, R.string.track_empty, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_bike_track_refresh:
            showDateSelectDialog();
            break;
        default:
            break;
        }
    }

    private void showDateSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_date);
        // The item position picks the date: 0 searches today, 1 subtracts one day and runs on into
        // the default search, and 2 opens the date picker. Any other position also searches today.
        builder.setItems(R.array.select_date_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Calendar cald = Calendar.getInstance();
                cald.set(Calendar.HOUR_OF_DAY, 0);
                cald.set(Calendar.MINUTE, 0);
                cald.set(Calendar.SECOND, 0);
                cald.set(Calendar.MILLISECOND, 0);
                long datetime = cald.getTimeInMillis();
                switch (which) {
                case 1:
                    // There is no break here, so execution continues into default, which sends the
                    // adjusted date.
                    datetime -= DAY_IN_MILLISECOND;
                default:
                    searchBikeTrackByNetwork(datetime);
                    break;
                case 2:
                    showDatePickerDialog();
                    break;
                }
            }
        });
        builder.create().show();
    }

    private void showDatePickerDialog() {
        // The picker opens on today's date.
        Calendar cald = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cald = Calendar.getInstance();
                cald.set(Calendar.YEAR, year);
                // DatePicker months are zero-based like Calendar.MONTH, so the value is passed
                // through unchanged.
                cald.set(Calendar.MONTH, monthOfYear);
                cald.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The time fields are reset so the request uses midnight of the chosen day, the
                // same form as the today and yesterday choices.
                cald.set(Calendar.HOUR_OF_DAY, 0);
                cald.set(Calendar.MINUTE, 0);
                cald.set(Calendar.SECOND, 0);
                cald.set(Calendar.MILLISECOND, 0);
                searchBikeTrackByNetwork(cald.getTimeInMillis());
            }
        }, cald.get(Calendar.YEAR), cald.get(Calendar.MONTH), cald.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MyLog.d(TAG, "on progress change " + progress + " " + fromUser);
        // progress stays within 0 to mTrack.size()-1 because postResult sets the seekbar max to
        // the last index.
        LocationModel location = mTrack.get(progress);
        LatLng position = new LatLng(location.lat, location.lon);
        mCurrentMarker.setObject(location);
        mCurrentMarker.setPosition(position);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public View getInfoWindow(Marker arg0) {
        // Returning null keeps the map's default window frame, and the map then calls
        // getInfoContents for the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // This expects the marker's object to be a LocationModel, as set in onProgressChanged and,
        // for the start and end markers, when a track loads.
        LocationModel location = (LocationModel) marker.getObject();
        View v = getLayoutInflater().inflate(R.layout.layout_bike_track_info_window, null);
        TextView timestamp = (TextView) v.findViewById(R.id.layout_bike_track_info_window_timestamp);
        TextView provider = (TextView) v.findViewById(R.id.layout_bike_track_info_window_provider);
        TextView accuracy = (TextView) v.findViewById(R.id.layout_bike_track_info_window_accuracy);
        timestamp.setText(Tools.formatTime(location.timestamp));
        // Provider code 1 shows GPS; every other value shows Network.
        provider.setText(location.provider == 1 ? "GPS" : "Network");
        // Accuracy is printed with %d, so 25 becomes "25 meters".
        accuracy.setText(String.format("%d meters", location.accuracy));
        return v;
    }
}
