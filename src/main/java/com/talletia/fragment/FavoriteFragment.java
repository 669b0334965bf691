/*
 * Favorite records of one user. The uid comes from the arguments, where a "myself" key means the
 * stored own uid; -1 starts the login screen. A successful login loads the list, and a cancelled
 * one switches the "trip" MainFragment to its hot tab. Pull down reloads from the start and pull
 * up pages from the last record's display order, always with an empty city.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.talletia.Talletia.LoginGuideActivity;
import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

public class FavoriteFragment extends BaseRecordFragment {

    /** uid = -1 means that must log in */
    private int mUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mUid is set before super.onActivityCreated because the base calls getEmptyMessage there,
        // which compares against mUid.
        Bundle bundle = getArguments();
        if (bundle.containsKey("myself")) {
            mUid = SharedPreferencesTools.getMyUid(getActivity());
        } else {
            mUid = bundle.getInt("uid");
        }

        super.onActivityCreated(savedInstanceState);

        if (mUid == -1) {
            // 强制调用登陆Activity
            Intent intent = new Intent(getActivity(), LoginGuideActivity.class);
            // Started from the fragment so the result returns to this fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_LOGIN);
        } else {

            getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_FAVORITE,
                    0, 0, "");
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_FAVORITE, 0,
                0, "");
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        long lastDisplayOrder = 0;

        if (mRecordList != null && mRecordList.size() > 0) {
            lastDisplayOrder = mRecordList.get(mRecordList.size() - 1).displayOrder;
        }

        getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_FAVORITE, 0,
                lastDisplayOrder, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (REQUEST_LOGIN == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The uid is read again, since login has just stored it.
                mUid = SharedPreferencesTools.getMyUid(getActivity());
                getRecordListByNetwork(mUid,
                        Constants.TALLETIA_TYPE_FAVORITE, 0, 0, "");
            } else {
                // 跳到首页
                Fragment mainFragment = getFragmentManager()
                        .findFragmentByTag("trip");

                if (mainFragment != null && mainFragment instanceof MainFragment) {
                    ((MainFragment) mainFragment).setCurrentTab(MainFragment.TAB_HOT);
                }
            }
        } else {
            // Other codes fall through to the base class, which handles results from the record
            // detail screen.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getEmptyMessage() {
        int uid = SharedPreferencesTools.getMyUid(getActivity());
        // Viewing one's own favorites selects the "my" empty text; any other uid gets the general
        // text.
        int emptyMsg = uid == mUid ? R.string.message_my_favorite_list_empty
                : R.string.message_favorite_list_empty;
        return emptyMsg;
    }
}
