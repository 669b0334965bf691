/*
 * Abstract list screen for ride records loaded page by page from the server. onActivityCreated
 * wires a pull-to-refresh list to the inner RecordAdapter, which reads mRecordList directly.
 * Subclasses choose what to fetch through getRecordListByNetwork and supply the empty-list text.
 * Results arrive in postResult, where request code 0 replaces the list and code 1 appends to it,
 * and updateList then toggles the empty layout. Tapping a row opens the detail screen with the
 * row's index, and onActivityResult copies the returned counters back into the matching entry.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.Talletia.CyclingRecordDetailActivity;
import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetTrackListRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import java.util.ArrayList;

public abstract class BaseRecordFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, NetworkClient {

    /**
     * Passed to each GetTrackListRequest and returned as requestCode in postResult: 0 replaces the
     * list, 1 appends a page.
     */
    protected static final int NETWORK_REQUEST_CODE_UPDATE = 0;
    protected static final int NETWORK_REQUEST_CODE_LOAD_MORE = 1;

    /**
     * Activity request codes; REQUEST_LOGIN is used by subclasses, REQUEST_VIEW_RECORD_DETAIL by
     * onItemClick and onActivityResult.
     */
    protected static final int REQUEST_LOGIN = 1001;
    protected static final int REQUEST_VIEW_RECORD_DETAIL = 1000;
    protected static final int REQUEST_EDIT = 1002;

    /**
     * Size limit handed to UrlImageView for cover images; avatars use 40000 instead.
     */
    protected static final int MAX_IMAGE_SIZE = 480000;

    /**
     * City filter for subclasses that page by city; null until a subclass sets it.
     */
    protected String mCity;

    private View mEmptyLayout;
    private TextView mEmptyMessageView;
    private RecordAdapter mRecordAdapter;

    /**
     * Backing data read by RecordAdapter; null until the first result, replaced by an update and
     * extended by a load-more page.
     */
    protected ArrayList<RecordModel> mRecordList;

    private PullToRefreshListView mPullToRefreshListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires getView(), so onCreateView must already have inflated the layout.
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.fragment_record_list_pull_to_refresh);
        mPullToRefreshListView.setOnRefreshListener(this);

        mRecordAdapter = new RecordAdapter();
        ListView listView = mPullToRefreshListView.getRefreshableView();
        listView.setAdapter(mRecordAdapter);
        listView.setOnItemClickListener(this);

        mEmptyLayout = findViewById(R.id.fragment_record_list_empty_layout);
        mEmptyMessageView = (TextView) findViewById(R.id.fragment_record_list_empty_message);
        // getEmptyMessage is called here, so any subclass state it reads must be set before
        // super.onActivityCreated runs.
        mEmptyMessageView.setText(getString(getEmptyMessage()));
    }

    protected PullToRefreshListView getPullToRefreshListView() {
        return mPullToRefreshListView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        RecordModel record = (RecordModel) parent.getItemAtPosition(position);
        // A null item means the row holds no record and the tap is ignored.
        if (record != null) {
            // private untitled watch records are not opened
            boolean isPrivateWatchRecord = record.from == Constants.TALLETIA_FROM_WATCH
                    && record.privacy == 1
                    && (null == record.title || record.title.length() == 0);

            // Private watch records with a null or empty title are not opened at all.
            if (!isPrivateWatchRecord) {
                // Clears the track on the list entry itself, so the record parcelled into the
                // intent carries no track data.
                record.track = null;

                Intent intent = new Intent(getActivity(),
                        CyclingRecordDetailActivity.class);
                // The index comes from indexOf on mRecordList; onActivityResult uses it to find
                // the entry again.
                intent.putExtra("position", mRecordList.indexOf(record));
                intent.putExtra("data", record);
                getActivity().startActivityFromFragment(this, intent,
                        REQUEST_VIEW_RECORD_DETAIL);
            }
        }
    }

    protected void getRecordListByNetwork(int uid, int showType, int dateFlag,
                                          long lastDisplayOrder, String city) {
        final Activity activity = getActivity();
        // When detached there is no request and the refresh indicator is not completed.
        if (activity == null) {
            return;
        }
        boolean isConnectNet = Tools.getConnectNetState(activity);

        if (isConnectNet) {
            int requestCode = NETWORK_REQUEST_CODE_UPDATE;

            // A positive last display order or a dateFlag above 1 marks a page to append; e.g.
            // (lastDisplayOrder 0, dateFlag 0) is an update, while (lastDisplayOrder 57, dateFlag
            // 0) loads more.
            if (lastDisplayOrder > 0 || dateFlag > 1) {
                requestCode = NETWORK_REQUEST_CODE_LOAD_MORE;
            }

            GetTrackListRequest trackListRequest = new GetTrackListRequest(this,
                    requestCode);
            trackListRequest
                    .setToken(SharedPreferencesTools.getToken(activity), null);
            trackListRequest.setData(uid, showType, dateFlag, lastDisplayOrder,
                    city);
            trackListRequest.execute();
            setNetworkRequest(trackListRequest);
        } else {
            final PullToRefreshListView pullToRefreshListView = getPullToRefreshListView();
            // Posted to the list's message queue rather than run inline, so the refresh indicator
            // is stopped after the current refresh callback returns.
            pullToRefreshListView.post(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshListView.onRefreshComplete();
                    showToast(R.string.network_unavailable);
                }
            });
        }
    }

    @Override
    public void postResult(int requestCode, int resultCode, Object data) {
        PullToRefreshListView pullToRefreshListView = getPullToRefreshListView();
        // The refresh indicator is ended whatever the result.
        pullToRefreshListView.onRefreshComplete();

        if (resultCode == 0) {

            if (requestCode == NETWORK_REQUEST_CODE_UPDATE) {
                // A null result is allowed here; updateList then shows the empty layout.
                mRecordList = (ArrayList<RecordModel>) data;
                mRecordAdapter.notifyDataSetChanged();
            } else if (NETWORK_REQUEST_CODE_LOAD_MORE == requestCode) {
                ArrayList<RecordModel> recordList = (ArrayList<RecordModel>) data;
                // An empty or null page is not an error: the current list is kept and a "no more"
                // toast is shown; if no list exists yet, the page becomes the list.
                if (recordList != null && recordList.size() > 0) {
                    int count = recordList.size();
                    if (mRecordList == null) {
                        mRecordList = recordList;
                    } else {
                        for (int i = 0; i < count; i++) {
                            mRecordList.add(recordList.get(i));
                        }
                    }
                } else {
                    showToast(R.string.no_more_message);
                }
            }

            // Runs for both request codes, refreshing the adapter and the empty layout.
            updateList(mRecordList);
        } else {
            showError(resultCode);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_VIEW_RECORD_DETAIL && resultCode == Activity.RESULT_OK
                && data != null) {
            // -1 is the default for a missing position and is rejected below.
            int position = data.getIntExtra("position", -1);
            RecordModel record = data.getParcelableExtra("data");

            if (mRecordList != null && position != -1 && record != null) {
                // The index may be stale if the list was refreshed while the detail screen was
                // open; the bounds and id checks keep the counters from landing on another record.
                if (position < mRecordList.size()) {
                    RecordModel localRecord = mRecordList.get(position);
                    if (localRecord.id == record.id) {
                        localRecord.visitCount = record.visitCount;
                        localRecord.commentCount = record.commentCount;
                        localRecord.likeCount = record.likeCount;
                        mRecordAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    protected void updateList(ArrayList<RecordModel> data) {
        mRecordList = data;
        mRecordAdapter.notifyDataSetChanged();

        // The empty layout shows for a null or zero-size list and hides otherwise.
        if (mRecordList == null || mRecordList.size() == 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    protected View createAndSetupView(int position, View convertview,
                                      ViewGroup parent) {
        // position indexes mRecordList directly, matching the adapter's getCount.
        final RecordModel record = mRecordList.get(position);
        ViewHolder viewHolder;

        // Recycled rows reuse the ViewHolder that its constructor stored as the view's tag; only
        // its position is refreshed.
        if (convertview == null) {
            convertview = getActivity().getLayoutInflater().inflate(
                    R.layout.item_record, parent, false);
            viewHolder = new ViewHolder(convertview, position);
        } else {
            viewHolder = (ViewHolder) convertview.getTag();
            viewHolder.position = position;
        }

        // Avatars are limited to 40000, with a default picture chosen by gender.
        viewHolder.photo.setImagePath(
                record.user.avatar_url,
                Tools.getDefaultUserAvatar(record.user.gender),
                40000);

        if (null != record.cover && record.cover.length() > 0) {
            viewHolder.cover.setVisibility(View.VISIBLE);
            viewHolder.cover.setImagePath(record.cover,
                    R.drawable.img_trip_default_2x, MAX_IMAGE_SIZE);
        } else {
            viewHolder.cover.setVisibility(View.GONE);
        }

        viewHolder.username.setText(record.user.name);
        viewHolder.title.setText(record.title);
        // Gender 2 selects the female icon; every other value shows the male icon.
        if (record.user.gender == 2) {
            viewHolder.gender.setImageResource(R.drawable.ico_gender_female);
        } else {
            viewHolder.gender.setImageResource(R.drawable.ico_gender_male);
        }

        if (record.from == Constants.TALLETIA_FROM_WATCH) {
            viewHolder.flagWatch.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flagWatch.setVisibility(View.GONE);
        }

        if (record.from == Constants.TALLETIA_FROM_BIKE) {
            viewHolder.flagBicycle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flagBicycle.setVisibility(View.GONE);
        }

        if (record.hasTracks) {
            viewHolder.flagTrack.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flagTrack.setVisibility(View.GONE);
        }

        if (null != record.city && record.city.length() > 0) {
            viewHolder.city.setVisibility(View.VISIBLE);
            viewHolder.city.setText(record.city);
        } else {
            viewHolder.city.setVisibility(View.GONE);
        }

        // Distance shows only for records with tracks or from a watch; it is divided by 1000 as a
        // float, e.g. 12345 gives 12.345 before the string resource formats it.
        if (record.hasTracks || record.from == Constants.TALLETIA_FROM_WATCH) {
            viewHolder.distance.setVisibility(View.VISIBLE);
            viewHolder.distance.setText(getString(
                    R.string.distance_value, (float) record.distance / 1000));
        } else {
            viewHolder.distance.setVisibility(View.GONE);
        }

        viewHolder.datetime.setText(Tools.formatTimeFriendly(getActivity(),
                record.createTime, true));
        // Counts above 999 are capped as "999+"; 999 itself shows as "999".
        if (record.visitCount > 999) {
            viewHolder.visitCount.setText("999+");
        } else {
            viewHolder.visitCount.setText(String.valueOf(record.visitCount));
        }

        if (record.likeCount > 999) {
            viewHolder.likeCount.setText("999+");
        } else {
            viewHolder.likeCount.setText(String.valueOf(record.likeCount));
        }

        if (record.commentCount > 999) {
            viewHolder.commentCount.setText("999+");
        } else {
            viewHolder.commentCount.setText(String.valueOf(record.commentCount));
        }

        return convertview;
    }

    @Override
    protected Cursor query(Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        return getActivity().getContentResolver().query(uri, projection,
                selection, selectionArgs, sortOrder);
    }

    protected abstract int getEmptyMessage();

    protected class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list yields no rows, so the adapter is safe to attach before any data
            // arrives.
            return mRecordList == null ? 0 : mRecordList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createAndSetupView(position, convertView, parent);
        }
    }

    /**
     * Caches a record row's child views so recycled rows skip repeated lookups.
     */
    protected static class ViewHolder {

        protected final View userinfoLayout;
        protected final UrlImageView photo;
        protected final UrlImageView cover;
        protected final TextView username;
        protected final TextView title;
        protected final ImageView gender;
        protected final TextView city;
        protected final TextView distance;
        protected final TextView datetime;
        protected final TextView visitCount;
        protected final TextView likeCount;
        protected final TextView commentCount;

        protected final ImageView flagWatch;
        protected final ImageView flagBicycle;
        protected final ImageView flagTrack;
        protected final ImageView flagPrivate;

        protected final ImageView divider;

        /**
         * Row index currently bound to this holder; updated when the row is recycled.
         */
        protected int position;

        protected ViewHolder(View convertView, int position) {
            userinfoLayout = convertView
                    .findViewById(R.id.item_record_userinfo_layout);
            photo = (UrlImageView) convertView
                    .findViewById(R.id.item_record_user_photo);
            cover = (UrlImageView) convertView
                    .findViewById(R.id.item_record_cover);
            username = (TextView) convertView
                    .findViewById(R.id.item_record_username);
            title = (TextView) convertView.findViewById(R.id.item_record_title);
            gender = (ImageView) convertView
                    .findViewById(R.id.item_record_gender);
            city = (TextView) convertView.findViewById(R.id.item_record_city);
            distance = (TextView) convertView
                    .findViewById(R.id.item_record_distance);
            datetime = (TextView) convertView
                    .findViewById(R.id.item_record_datetime);
            visitCount = (TextView) convertView
                    .findViewById(R.id.item_record_visit_count);
            likeCount = (TextView) convertView
                    .findViewById(R.id.item_record_like_count);
            commentCount = (TextView) convertView
                    .findViewById(R.id.item_record_comment_count);

            flagWatch = (ImageView) convertView
                    .findViewById(R.id.item_record_flags_watch);
            flagBicycle = (ImageView) convertView
                    .findViewById(R.id.item_record_flags_bicycle);
            flagTrack = (ImageView) convertView
                    .findViewById(R.id.item_record_flags_track);
            flagPrivate = (ImageView) convertView
                    .findViewById(R.id.item_record_flags_private);

            divider = (ImageView) convertView
                    .findViewById(R.id.item_record_divider);

            this.position = position;

            // Stores the holder as the row view's tag, which createAndSetupView reads back on
            // recycling.
            convertView.setTag(this);
        }
    }
}
