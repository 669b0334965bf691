/*
 * Record list filtered by city. On first attach it loads the first page for mCity, or redisplays a
 * list it already holds. Pull down reloads from the start, pull up fetches the page after the last
 * record's display order, and a city change reported by MainFragment reloads or clears the list.
 * All its requests pass uid 0 and dateFlag 0.
 */
package com.talletia.fragment;

import android.os.Bundle;
import android.widget.ListView;

import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

public class CityFragment extends BaseRecordFragment implements MainFragment.OnCityChangeListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A list kept from an earlier view is shown again without a new request.
        if (mRecordList == null) {
            getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, 0, mCity);
        } else {
            updateList(mRecordList);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, 0, mCity);
    }

    public void setCurrentCity(String city) {
        mCity = city;
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        long lastDisplayOrder = 0;

        if (mRecordList != null && mRecordList.size() > 0) {
            // The next page starts after the last record's display order; an empty list sends 0,
            // which makes the request a full update.
            lastDisplayOrder = mRecordList.get(mRecordList.size() - 1).displayOrder;
        }

        getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, lastDisplayOrder, mCity);
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.message_city_list_empty;
    }

    @Override
    public void OnCityChange(String newCity) {
        mCity = newCity;

        // When not attached, no request is sent; clearing the list makes onActivityCreated fetch
        // for the new city later.
        if (isAdded()) {
            getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, 0, mCity);
        } else {
            updateList(null);
        }
    }
}
