/*
 * Lists finished rides fetched from the watch and stores the ones the user keeps. Binding to
 * TalletiaWatchConnectingService starts the transfer as soon as the binder arrives. The service
 * then reports progress through three local broadcasts: a start with a count, percent updates, and
 * an end carrying the record list. That list lives in mSynchronizeList, which the adapter, item
 * clicks, back handling and SynchronizeTask all read. Saving writes each record as a row through
 * the content resolver, optionally forwards the list to TalletiaSyncService, and closes the
 * screen.
 */
package com.talletia.Talletia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.talletia.db.Constants;
import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.model.UserInfoModel;
import com.talletia.service.TalletiaSyncService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls finished rides from the watch through TalletiaWatchConnectingService and lists them. On
 * confirmation it stores each ride through the content resolver and hands the list to
 * TalletiaSyncService.
 */
public class WatchSynchronizeActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
    /**
     * Null until onServiceConnected and again after a disconnect, so every use must check it
     * first.
     */
    private TalletiaWatchConnectingService.WatchConnectingBinder mBinder;
    /**
     * Non-null only between a start broadcast with records and the end broadcast or cancel, which
     * is why the data and end branches check it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Replaced wholesale by the end broadcast; stays null until then, which the adapter count and
     * onBackPressed rely on.
     */
    private ArrayList<RecordModel> mSynchronizeList;
    private BaseAdapter mSynchronizeListAdapter;
    private ListView mSynchronizeListView;

    /**
     * Drives the screen from the service's broadcasts: start opens the progress dialog or leaves
     * when there is nothing to fetch, data moves the bar, and end either shows the list or reports
     * failure and leaves.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("Talletia.Action.Ble.Synchronize.Start".equals(action)) {
                // A missing size extra reads as 0 and takes the empty branch, closing the screen.
                int total = intent.getIntExtra("size", 0);
                if (total > 0) {
                    showProgressDialog();
                } else {
                    Toast.makeText(context, R.string.watch_synchronize_empty, Toast.LENGTH_SHORT).show();
                    WatchSynchronizeActivity.this.finish();
                }
            } else if ("Talletia.Action.Ble.Synchronize.Data".equals(action)) {
                if (mProgressDialog != null) {
                    // The percent extra is applied directly, matching the dialog maximum of 100.
                    mProgressDialog.setProgress(intent.getIntExtra("percent", 0));
                }
            } else if ("Talletia.Action.Ble.Synchronize.End".equals(action)) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (intent.hasExtra("data")) {
                    // The adapter reads this field on every call, so assigning a new list and
                    // calling notifyDataSetChanged is enough to refresh the rows.
                    mSynchronizeList = intent.getParcelableArrayListExtra("data");
                    if (mSynchronizeList.size() == 0) {
                        Toast.makeText(context, R.string.watch_synchronize_empty, Toast.LENGTH_SHORT).show();
                        WatchSynchronizeActivity.this.finish();
                    } else {
                        // The submit button is wired only here, so saving can only start once a
                        // non-empty list has arrived.
                        ImageView submitButton = (ImageView) findViewById(R.id.content_title_right_btn);
                        submitButton.setVisibility(View.VISIBLE);
                        submitButton.setOnClickListener(WatchSynchronizeActivity.this);
                        mSynchronizeListAdapter.notifyDataSetChanged();

                        Toast.makeText(WatchSynchronizeActivity.this, R.string.watch_synchronize_succeeded,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An end broadcast without a data extra counts as a failed transfer.
                    Toast.makeText(WatchSynchronizeActivity.this, R.string.watch_synchronize_failed,
                            Toast.LENGTH_SHORT).show();
                    WatchSynchronizeActivity.this.finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_synchronize);

        initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction("Talletia.Action.Ble.Synchronize.Start");
        filter.addAction("Talletia.Action.Ble.Synchronize.Data");
        filter.addAction("Talletia.Action.Ble.Synchronize.End");
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        Intent intent = new Intent(this, TalletiaWatchConnectingService.class);
        // Binding both creates the service if needed and, through onServiceConnected, starts the
        // transfer.
        bindService(intent, mBleServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration and bind made in onCreate; both must stay paired with it.
        unregisterReceiver(mReceiver);
        unbindService(mBleServiceConnection);
    }

    private void initView() {
        setTitle(R.string.watch_setting_sync);
        findViewById(R.id.content_title_back_btn).setOnClickListener(this);

        mSynchronizeListView = (ListView) findViewById(R.id.activity_watch_synchronize_list);
        mSynchronizeListAdapter = new SynchronizeAdapter();
        mSynchronizeListView.setAdapter(mSynchronizeListAdapter);
        mSynchronizeListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_title_back_btn:
                onBackPressed();
                break;
            case R.id.content_title_right_btn:
                saveRecordAndFinish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With records pending, leaving asks whether to save them first; otherwise it closes at
        // once.
        if (mSynchronizeList != null && mSynchronizeList.size() != 0) {
            showSaveConfirmDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecordModel record = mSynchronizeList.get(position);
        // Replaces the user on the shared list entry with an empty UserInfoModel before handing it
        // to the detail preview.
        record.user = new UserInfoModel();

        Intent intent = new Intent(this, CyclingRecordDetailActivity.class);
        intent.setAction(CyclingRecordDetailActivity.ACTION_PREVIEW);
        intent.putExtra("data", record);
        if (record.track != null && record.track.size() > 0) {
            ArrayList<LatLng> points = new ArrayList<>();
            for (TrackModel track : record.track) {
                // A point is dropped when either coordinate is exactly 0, so the map path only
                // gets points with both set.
                if (track.lat != 0 && track.lon != 0) {
                    points.add(new LatLng(track.lat, track.lon));
                }
            }
            // The points extra is added only for records with a non-empty track.
            intent.putExtra("points", points);
        }
        startActivity(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mBinder != null) {
            mBinder.cancelSynchronize();
        }
        Toast.makeText(WatchSynchronizeActivity.this, R.string.watch_synchronize_cancelled,
                Toast.LENGTH_SHORT).show();
        WatchSynchronizeActivity.this.finish();
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.do_synchronization);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Max of 100 lets the percent extra from data broadcasts be used unscaled.
        mProgressDialog.setMax(100);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.show();
    }

    private void showSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.watch_synchronize_save_confirm);
        // Discarding just closes the screen, so the fetched records are not stored.
        builder.setNegativeButton(R.string.save_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                WatchSynchronizeActivity.this.finish();
            }
        });
        builder.setPositiveButton(R.string.save_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveRecordAndFinish();
            }
        });
        builder.create().show();
    }

    private void saveRecordAndFinish() {
        // Runs the save off the main thread through SynchronizeTask, which finishes the activity
        // when done.
        new SynchronizeTask().execute();
    }

    private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;
            // Requesting here means the transfer begins only once the binder is available, and
            // again after each reconnect.
            mBinder.requestSynchronizeCyclingData();
        }
    };

    /**
     * Holds a row's text views; storing itself as the view tag lets getView reuse it for recycled
     * rows without new lookups.
     */
    private static class ViewHolder {
        final TextView distance;
        final TextView duration;
        final TextView timestamp;

        private ViewHolder(View parent) {
            distance = (TextView) parent.findViewById(R.id.item_watch_synchronize_record_distance);
            duration = (TextView) parent.findViewById(R.id.item_watch_synchronize_record_duration);
            timestamp = (TextView) parent.findViewById(R.id.item_watch_synchronize_record_timestamp);

            parent.setTag(this);
        }
    }

    private class SynchronizeTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            // Uses the showProgressDialog(int) overload with the save title, not the private
            // no-argument sync dialog.
            showProgressDialog(R.string.do_save);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            ContentResolver resolver = getContentResolver();
            // One ContentValues is reused for all records and cleared at the start of each pass.
            ContentValues values = new ContentValues();
            int uid = SharedPreferencesTools.getMyUid(WatchSynchronizeActivity.this);
            for (RecordModel record : mSynchronizeList) {
                values.clear();
                JSONArray trackJson = new JSONArray();
                if (record.track != null && record.track.size() > 0) {
                    // Each track point becomes a lat, lon and speed object; a point whose put
                    // throws is not appended, since the append follows the puts.
                    for (TrackModel track : record.track) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("lat", track.lat);
                            json.put("lon", track.lon);
                            json.put("speed", track.speed);

                            trackJson.put(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The start time serves both as the row id and as the timestamp; the end time
                // fills both timestamp2 and create_time.
                values.put("id", record.startTime);
                values.put("type", 4);
                values.put("uid", uid);
                values.put("distance", record.distance);
                values.put("duration", record.duration);
                values.put("max_speed", record.maxSpeed);
                values.put("title", record.title);
                values.put("description", record.description);
                values.put("timestamp", record.startTime);
                values.put("timestamp2", record.endTime);
                values.put("status", 1);
                values.put("track", trackJson.toString());
                values.put("data_from", 2);
                values.put("privacy", record.privacy);
                values.put("create_time", record.endTime);
                // Every record is inserted locally whether or not a user id is set; an unset uid
                // is written as returned by getMyUid.
                resolver.insert(Constants.Track.URI, values);
            }
            // The result is not used; onPostExecute only needs completion.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Closes the dialog opened in onPreExecute before deciding whether to upload.
            dismissProgressDialog();
            // Records are always stored locally. They go to TalletiaSyncService only when getMyUid
            // is not -1.
            if (SharedPreferencesTools.getMyUid(WatchSynchronizeActivity.this) != -1) {
                Intent intent = new Intent(WatchSynchronizeActivity.this, TalletiaSyncService.class);
                intent.setAction("Talletia.Action.Watch.Record.Sync");
                intent.putExtra("records", mSynchronizeList);
                WatchSynchronizeActivity.this.startService(intent);
            }
            WatchSynchronizeActivity.this.finish();
        }
    }

    private class SynchronizeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports zero rows until the end broadcast supplies a list.
            return mSynchronizeList == null ? 0 : mSynchronizeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordModel record = mSynchronizeList.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_watch_synchronize_record, parent, false);
                viewHolder = new ViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Distance is divided by 1000 as a float before formatting, e.g. 12500 becomes 12.5.
            viewHolder.distance.setText(getString(R.string.distance_value, record.distance / 1000.0f));
            // Picks a unit by size: under 60 in seconds, under 3600 in whole minutes (125 gives 2,
            // the rest dropped), else fractional hours (5400 gives 1.5).
            if (record.duration < 60) {
                viewHolder.duration.setText(getResources().getQuantityString(
                        R.plurals.duration_second_value, record.duration, record.duration));
            } else if (record.duration < 3600) {
                viewHolder.duration.setText(getResources().getQuantityString(
                        R.plurals.duration_minute_value, record.duration / 60, record.duration / 60));
            } else {
                viewHolder.duration.setText(getString(R.string.duration_hour_value, record.duration / 3600.0f));
            }
            viewHolder.timestamp.setText(Tools.formatTime(record.startTime));
            return convertView;
        }
    }
}
