/*
 * Shows one recorded ride on a map. The route points arrive in the launching intent under "points"
 * and are drawn as a start marker, an end marker and a blue polyline. After the map has loaded,
 * the camera moves to a view computed from the same points. onCreate stores the list before
 * initView runs, so both initView and onMapLoaded read the same points. A missing or empty list
 * leaves the map bare and the camera unmoved.
 */
package com.talletia.Talletia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * 骑行步迹地图显示页
 */
public class RecordMapActivity extends MapActivity implements View.OnClickListener, AMap.OnMapLoadedListener {

    //骑行步迹坐标点集合
    private ArrayList<LatLng> mRoutePoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_map);

        Intent intent = getIntent();
        // This is null when the extra is absent, so every later use checks for null and for an
        // empty list.
        mRoutePoints = intent.getParcelableArrayListExtra("points");

        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        findViewById(R.id.content_title_back_btn).setOnClickListener(this);
        setTitle(R.string.activity_record_detail_title);

        mMapView = (MapView) findViewById(R.id.activity_record_map);
        // The saved state is forwarded to the MapView before its map is fetched and drawn on.
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        //地图加载完成回调
        mAMap.setOnMapLoadedListener(this);
        mAMap.getUiSettings().setZoomControlsEnabled(false);

        MarkerOptions optionsStart;
        MarkerOptions optionsEnd;
        PolylineOptions optionsPolyline;
        if (mRoutePoints != null && mRoutePoints.size() > 0) {
            optionsStart = new MarkerOptions();
            //添加骑行起点mark
            optionsStart.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_start_location));
            optionsStart.position(mRoutePoints.get(0));
            mAMap.addMarker(optionsStart);

            optionsEnd = new MarkerOptions();
            //骑行终点mark
            optionsEnd.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_end_location));
            // With a single point, the start and end markers share a position, because index 0 and
            // size() - 1 are both 0.
            optionsEnd.position(mRoutePoints.get(mRoutePoints.size() - 1));
            mAMap.addMarker(optionsEnd);

            optionsPolyline = new PolylineOptions();
            optionsPolyline.addAll(mRoutePoints);
            //线宽
            optionsPolyline.width(9);
            //颜色
            optionsPolyline.color(Color.BLUE);
            mAMap.addPolyline(optionsPolyline);
        }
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
    public void onMapLoaded() {
        if (mRoutePoints != null && mRoutePoints.size() > 0) {
            //移动地理镜头到骑行步迹最佳视图
            CameraUpdate bounds;
            // The camera move waits for the map-loaded callback that initView registers. A null
            // result from calcRecordBounds leaves the camera where it is.
            bounds = calcRecordBounds(mRoutePoints, 16.0F);
            if (bounds != null) {
                mAMap.moveCamera(bounds);
            }
        }
    }

}
