/*
 * Lists one user's activity records, mixing a local content-provider cache with pages fetched from
 * the server. onCreate decides whose records to show and, for the signed-in user only, loads that
 * user's locally stored records into mUpdateList, keyed by record id. onActivityCreated then shows
 * either cached records or the first server page, and postResult merges each server page with the
 * cache, remembers the paging cursor in mLastId and completes server-side deletes. Rows are drawn
 * in createAndSetupView, and the option button leads to edit (answered in onActivityResult) or
 * delete.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia.TalletiaApplication;
import com.talletia.Talletia.CyclingRecordEditActivity;
import com.talletia.Talletia.R;
import com.talletia.db.Constants;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.DeleteTrackRequest;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class UserRecordFragment extends BaseRecordFragment
        implements NetworkClient, View.OnClickListener {

    /**
     * postResult uses this code to recognise the response to a server-side delete sent from the
     * delete dialog.
     */
    private static final int NETWORK_REQUEST_CODE_DELETE = 2;

    /**
     * A row shows one of two layouts: the normal record layout (recordRoot) or a compact summary
     * for untitled private watch records (watchRoot). The other one is hidden.
     */
    private static class UserViewHolder extends ViewHolder {

        protected final ImageButton option;

        protected final View recordRoot;

        protected final View watchRoot;
        protected final TextView watchDistance;
        protected final TextView watchCalorie;
        protected final TextView watchStartTime;
        protected final TextView watchEndTime;
        protected final TextView watchDuration;
        protected final TextView watchMaxSpeed;
        protected final TextView watchAveSpeed;

        /**
         * The watch text views are looked up inside watchRoot, so the item layout must nest those
         * ids under it. Reused rows are read back with convertView.getTag(), so the holder must
         * end up as the row's tag.
         */
        protected UserViewHolder(View parent, int position) {
            super(parent, position);

            option = (ImageButton) parent.findViewById(R.id.item_user_record_option_btn);

            recordRoot = parent.findViewById(R.id.item_user_record_root_layout);

            watchRoot = parent.findViewById(R.id.item_user_record_watch_root_layout);
            watchDistance = (TextView) watchRoot.findViewById(
                    R.id.item_user_record_watch_distance);
            watchCalorie = (TextView) watchRoot.findViewById(
                    R.id.item_user_record_watch_calorie);
            watchStartTime = (TextView) watchRoot.findViewById(
                    R.id.item_user_record_watch_start_time);
            watchEndTime = (TextView) watchRoot.findViewById(
                    R.id.item_user_record_watch_end_time);
            watchDuration = (TextView) watchRoot.findViewById(
                    R.id.item_user_record_watch_duration);
            watchMaxSpeed = (TextView) watchRoot.findViewById(
                    R.id.item_user_record_watch_max_speed);
            watchAveSpeed = (TextView) watchRoot.findViewById(
                    R.id.item_user_record_watch_average_speed);

        }

    }

    /**
     * Whose records are shown. The value -1 selects the local-only view in onActivityCreated.
     */
    private int mUid;
    private int mMyUid;

    /**
     * Created only when mUid equals mMyUid and stays null otherwise. Every path that reads it runs
     * only for the signed-in user's own list.
     */
    private LongSparseArray<RecordModel> mUpdateList = null;
    /**
     * displayOrder of the last server record received, passed as the cursor on pull-up so the next
     * page starts after it.
     */
    private long mLastId;

    /**
     * Holds the record between sending the delete request and its successful response in
     * postResult.
     */
    private RecordModel mDeletingRecord = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // With no arguments the fragment falls back to the signed-in user's own records.
        mMyUid = SharedPreferencesTools.getMyUid(getActivity());
        if (args != null) {
            mUid = args.getInt("uid");
        } else {
            mUid = mMyUid;
        }

        // Only the owner's list has a local cache, because unsynced records exist only on this
        // device.
        if (mUid == mMyUid) {
            mUpdateList = new LongSparseArray<RecordModel>();
            getLocalCache();
        }
    }

    private void getLocalCache() {
        Activity activity = getActivity();
        if (activity != null) {
            // Cleared first so a reload after a pull-down does not keep entries whose rows were
            // deleted from the provider.
            mUpdateList.clear();
            ContentResolver cr = activity.getContentResolver();
            // For mUid 42 this selects local-type rows whose uid is 42 or -1. The ints are
            // formatted with %d, so no quoting is needed.
            String where = String.format("(uid=%d or uid=-1) and type=%d",
                    mUid, Constants.TALLETIA_TYPE_LOCAL);
            Cursor cursor = cr.query(Constants.Track.URI, null, where, null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RecordModel recordModel = new RecordModel(cursor);
                    // Every cached record is given the signed-in user's stored profile.
                    recordModel.user = SharedPreferencesTools
                            .loadUserInfo(activity);
                    // Keyed by id. If two rows share an id, the later row replaces the earlier
                    // one.
                    mUpdateList.put(recordModel.id, recordModel);
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Local-only view: pull-to-refresh is turned off and only cached entries not marked as
        // synced are shown.
        if (mUid == -1) {
            getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
            // 本地记录
            ArrayList<RecordModel> newData = new ArrayList<RecordModel>();
            if (mUpdateList != null && mUpdateList.size() > 0) {
                int size = mUpdateList.size();
                RecordModel item;
                for (int i = 0; i < size; i++) {
                    item = mUpdateList.valueAt(i);
                    if (item.status != Constants.TALLETIA_STATUS_SYNC) {
                        newData.add(item);
                    }
                }
            }
            updateList(newData);
        } else if (!Tools.getConnectNetState(getActivity())) {
            if (mUid == mMyUid) {
                ArrayList<RecordModel> newData = new ArrayList<RecordModel>();
                if (mUpdateList != null && mUpdateList.size() > 0) {
                    int size = mUpdateList.size();
                    for (int i = 0; i < size; i++) {
                        RecordModel item = mUpdateList.valueAt(i);
                        if (item.status != Constants.TALLETIA_STATUS_SYNC) {
                            newData.add(item);
                        }
                    }
                }
                updateList(newData);
            }
        } else {
            // When online, the first server page is requested with a zero cursor. The reply comes
            // back through postResult.
            getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_REMOTE, 0, 0, "");
        }
    }

    @Override
    protected int getEmptyMessage() {
        return (mUid == mMyUid) ? R.string.my_record_empty : R.string.user_record_empty;
    }

    @Override
    protected View createAndSetupView(int position, View convertView, ViewGroup parent) {
        // On reuse the holder's position is refreshed, because onClick reads it to find the record
        // behind the tapped button.
        final RecordModel item = mRecordList.get(position);
        UserViewHolder holder = null;

        if (convertView == null) {
            convertView = getActivity().getLayoutInflater()
                    .inflate(R.layout.item_user_record, parent, false);
            holder = new UserViewHolder(convertView, position);
        } else {
            holder = (UserViewHolder) convertView.getTag();
            holder.position = position;
        }

        // The option button appears only on the user's own list. The holder is set as its tag so
        // onClick can recover the position.
        if (mMyUid == mUid) {
            holder.option.setVisibility(View.VISIBLE);
            holder.option.setOnClickListener(this);
            holder.option.setTag(holder);
        } else {
            holder.option.setVisibility(View.GONE);
        }

        // 从手表同步来的显示设备标志
        if (item.from == Constants.TALLETIA_FROM_WATCH) {
            holder.flagWatch.setVisibility(View.VISIBLE);
        } else {
            holder.flagWatch.setVisibility(View.GONE);
        }
        // 骑行标志
        if (item.from == Constants.TALLETIA_FROM_BIKE) {
            holder.flagBicycle.setVisibility(View.VISIBLE);
        } else {
            holder.flagBicycle.setVisibility(View.GONE);
        }
        // 轨迹
        if (item.hasTracks) {
            holder.flagTrack.setVisibility(View.VISIBLE);
        } else {
            holder.flagTrack.setVisibility(View.GONE);
        }
        // 私密
        if (item.privacy == 1) {
            holder.flagPrivate.setVisibility(View.VISIBLE);
        } else {
            holder.flagPrivate.setVisibility(View.GONE);
        }

        // 从手表同步来的无标题私密记录
        boolean watchPrivate = item.from == Constants.TALLETIA_FROM_WATCH
                && item.privacy == 1
                && (item.title == null || item.title.length() == 0);
        // For these rows the compact watch layout replaces the titled layout, since there is no
        // title to show.
        if (watchPrivate) {
            holder.watchRoot.setVisibility(View.VISIBLE);
            holder.recordRoot.setVisibility(View.GONE);

            // 根据公式计算最大速度
            // (1)平均速度=总里程/总运动时间*3.6
            // (2)最大速度= 平均速度*1.2 （如果平均速度高于最大速度）
            // 否则显示记录的最大速度
            if (item.duration != 0) {
                // Distance is in metres and duration in seconds, so ×3.6 gives km/h. For example,
                // 5000 m over 1000 s gives 18.0.
                float avgSpeed = (3.6f * item.distance / item.duration);
                holder.watchAveSpeed.setText(String.format("%.1f", avgSpeed));
                // If the recorded maxSpeed is 15 and the average is 18, the maximum shown is 21.6
                // (1.2 × 18).
                if (avgSpeed > item.maxSpeed) {
                    holder.watchMaxSpeed.setText(String.format("%.1f", 1.2f * avgSpeed));
                } else {
                    holder.watchMaxSpeed.setText(String.format("%.1f", item.maxSpeed));
                }
            } else {
                // A zero duration would divide by zero, so the average is shown as 0.0 and the
                // stored maximum is used as is.
                holder.watchAveSpeed.setText("0.0");
                holder.watchMaxSpeed.setText(String.format("%.1f", item.maxSpeed));
            }

            holder.watchCalorie.setText(String.valueOf(item.calorie));

            Calendar now = Calendar.getInstance();
            Calendar record = Calendar.getInstance();
            record.setTimeInMillis(item.startTime);

            SimpleDateFormat df;
            // The year is left out when the record started in the current year.
            if (now.get(Calendar.YEAR) == record.get(Calendar.YEAR)) {
                df = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            } else {
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            }
            // Start and end times are epoch milliseconds. java.sql.Date extends java.util.Date, so
            // SimpleDateFormat accepts it.
            holder.watchStartTime.setText(df.format(new Date(item.startTime)));
            holder.watchEndTime.setText(df.format(new Date(item.endTime)));

            // For example, 3725 seconds gives 01:02:05.
            int sec = item.duration % 60;
            int minute = (item.duration / 60) % 60;
            int hour = item.duration / 3600;
            holder.watchDuration.setText(String.format("%02d:%02d:%02d", hour, minute, sec));
            // Distance is converted from metres to kilometres, so 12345 m shows as 12.3.
            holder.watchDistance.setText(String.format("%.1f", item.distance / 1000f));

        } else {
            holder.watchRoot.setVisibility(View.GONE);
            holder.recordRoot.setVisibility(View.VISIBLE);

            // With a cover image the divider is hidden. Without one the divider stands in for the
            // missing cover.
            if (item.cover != null && item.cover.length() > 0) {
                holder.cover.setVisibility(View.VISIBLE);
                holder.cover.setImagePath(item.cover, R.drawable.img_trip_default_2x, MAX_IMAGE_SIZE);
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.cover.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.title.setText(item.title);
            if (item.city != null && item.city.length() > 0) {
                holder.city.setVisibility(View.VISIBLE);
                holder.city.setText(item.city);
            } else {
                holder.city.setVisibility(View.GONE);
            }
            // Distance is shown only when there is something measured: a GPS track or a watch
            // record.
            if (item.hasTracks || item.from == Constants.TALLETIA_FROM_WATCH) {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(getString(R.string.distance_value,
                                item.distance / 1000f));
            } else {
                holder.distance.setVisibility(View.GONE);
            }
            holder.datetime.setText(Tools.formatTimeFriendly(getActivity(), item.createTime, true));
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only the option button is handled here. It is the only view given this fragment as its
        // click listener.
        switch (v.getId()) {
            case R.id.item_user_record_option_btn: {
                // The tag is the holder set in createAndSetupView, and its position is the row it
                // was last bound to.
                final ViewHolder holder = (ViewHolder) v.getTag();
                final RecordModel record = mRecordList.get(holder.position);
                if (record != null) {
                    showOptionDialog(record, holder.position);
                }
                MyLog.d("talletia", "on option click " + record.id);
            }
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_EDIT matches the edit activity started from the option dialog.
        if (requestCode == REQUEST_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                // The edit screen returns the position it was started with; -1 means it was
                // missing.
                int position = data.getIntExtra("position", -1);
                RecordModel record = data.getParcelableExtra("data");
                // The bounds check matters because the list may have been replaced by a refresh
                // while the edit screen was open.
                if (mRecordList != null && position != -1
                        && record != null && position < mRecordList.size()) {
                    RecordModel item = mRecordList.get(position);
                    // The id must match so that edits are not copied onto a different record now
                    // at that position. Only these five fields are copied back.
                    if (item.id == record.id) {
                        item.title = record.title;
                        item.visitCount = record.visitCount;
                        item.commentCount = record.commentCount;
                        item.likeCount = record.likeCount;
                        item.privacy = record.privacy;
                        updateList(mRecordList);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks for confirmation before deleting. Local records are deleted at once, while remote ones
     * are deleted on the server first and finished in postResult.
     */
    private void showDeleteDialog(final RecordModel record) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_record_confirm);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (record.type == Constants.TALLETIA_TYPE_LOCAL) {
                    String[] selectionArgs =
                            new String[] {
                                String.valueOf(record.id)
                            };
                    ContentResolver cr = getActivity().getContentResolver();
                    // The record's photos are deleted along with it, matched on track_id.
                    cr.delete(Constants.Track.URI, "id=?", selectionArgs);
                    cr.delete(Constants.Photo.URI, "track_id=?", selectionArgs);
                    mRecordList.remove(record);
                    // LongSparseArray.indexOfValue compares references, so only the same instance
                    // that sits in the cache is found.
                    int position = mUpdateList.indexOfValue(record);
                    if (position >= 0) {
                        mUpdateList.removeAt(position);
                    }
                    updateList(mRecordList);
                    Toast.makeText(getActivity(), R.string.delete_success,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Remembered so postResult knows which record the delete response belongs to.
                    mDeletingRecord = record;
                    showProgressDialog(R.string.do_delete);
                    DeleteTrackRequest request = new DeleteTrackRequest(UserRecordFragment.this,
                            NETWORK_REQUEST_CODE_DELETE);
                    request.setToken(SharedPreferencesTools.getToken(getActivity()), null);
                    request.setData(record.id);
                    request.execute();
                    // The running request is registered with the base fragment.
                    setNetworkRequest(request);
                }
            }
        });

        builder.create().show();
    }

    private void showOptionDialog(final RecordModel record, final int position) {
        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.option);
            String[] options = getResources().getStringArray(R.array.option_my_record_array);
            // Item indices follow the order of option_my_record_array: 0 is edit and 1 is delete.
            builder.setItems(options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // 编辑
                            Intent intent = new Intent(getActivity(),
                                    CyclingRecordEditActivity.class);
                            intent.setAction("Talletia.Action.Track.Edit");
                            // The position goes to the edit screen and comes back in the result,
                            // so onActivityResult can find the row to update.
                            intent.putExtra("position", position);
                            intent.putExtra("data", record);
                            startActivityForResult(intent, REQUEST_EDIT);
                            break;
                        case 1: // 删除
                            showDeleteDialog(record);
                            break;
                        default:
                            break;
                    }
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down restarts paging from the first page with a zero cursor.
        getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_REMOTE, 0, 0, "");
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-up asks for the page after the last record already received.
        getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_REMOTE, 0, mLastId, "");
    }

    @Override
    public void postResult(int requestCode, int errorCode, Object result) {
        // The progress dialog is dismissed for every response, including failed ones.
        dismissProgressDialog();
        if (mUid == mMyUid) {
            // The refresh indicator is stopped here for the owner's list. For other users this is
            // left to the base class.
            getPullToRefreshListView().onRefreshComplete();
            int position;
            if (errorCode == 0) {
                int size;
                if (requestCode == NETWORK_REQUEST_CODE_UPDATE) { // 下拉刷新
                    // The cache is reloaded before merging, so the filtering below checks against
                    // current local rows.
                    getLocalCache();
                    @SuppressWarnings("unchecked")
                    ArrayList<RecordModel> newData = (ArrayList<RecordModel>) result;
                    size = newData.size();
                    if (size > 0) { // 记录最后一条的排序值，用于上拉加载
                        RecordModel item = newData.get(size - 1);
                        // The cursor is taken from the last server record before any entries are
                        // removed, so paging follows the server's order.
                        mLastId = item.displayOrder;
                        for (int i = size - 1; i >= 0; i--) { // 为避免删除数组元素越界错误，必须从大到小逆向删除
                            item = newData.get(i);
                            position = mUpdateList.indexOfKey(item.id);
                            if (position >= 0) { // 本地缓存中已有的记录，从服务器数据中移除
                                newData.remove(i);
                            }
                        }
                    }

                    // Local-type cache entries not marked for deletion are put at the top. Each
                    // one is inserted at index 0, so cached keys 3 and 7 end up as 7 then 3.
                    size = mUpdateList.size();
                    if (size > 0) {
                        RecordModel item;
                        for (int i = 0; i < size; i++) {
                            item = mUpdateList.valueAt(i);
                            if (item.type == Constants.TALLETIA_TYPE_LOCAL
                                    && item.status != Constants.TALLETIA_STATUS_DELETE) {
                                newData.add(0, item);
                            }
                        }
                    }
                    // The merged list fully replaces the current one.
                    mRecordList = newData;
                } else if (NETWORK_REQUEST_CODE_LOAD_MORE == requestCode) {
                    @SuppressWarnings("unchecked")
                    ArrayList<RecordModel> newData = (ArrayList<RecordModel>) result;
                    size = newData.size();
                    if (size > 0) {
                        RecordModel item = newData.get(size - 1);
                        mLastId = item.displayOrder;
                        // Server records already in the cache are skipped so that no record
                        // appears twice.
                        for (int i = 0; i < size; i++) {
                            item = newData.get(i);
                            position = mUpdateList.indexOfKey(item.id);
                            if (position < 0) { // 只添加本地缓存中没有的记录
                                mRecordList.add(item);
                            }
                        }
                    }
                } else if (NETWORK_REQUEST_CODE_DELETE == requestCode) {
                    // The server has confirmed the delete, so the record is now removed from the
                    // list, the cache and the local provider.
                    mRecordList.remove(mDeletingRecord);
                    position = mUpdateList.indexOfValue(mDeletingRecord);
                    if (position >= 0) {
                        mUpdateList.removeAt(position);
                    }
                    // The application context is used because the fragment may no longer be
                    // attached when the response arrives.
                    Context context = TalletiaApplication.getApplication();
                    if (context != null) {
                        String[] selectionArgs =
                                new String[] {
                                    String.valueOf(mDeletingRecord.id)
                                };
                        ContentResolver cr = context.getContentResolver();
                        cr.delete(Constants.Track.URI, "id=?", selectionArgs);
                        cr.delete(Constants.Photo.URI, "track_id=?", selectionArgs);
                        Toast.makeText(context, R.string.delete_success,
                                Toast.LENGTH_SHORT).show();
                        // The pending record is cleared only when the local rows were deleted.
                        mDeletingRecord = null;
                    }
                }

                // On a failed request this is skipped, so the list keeps what it had.
                updateList(mRecordList);
            }
        } else {
            // Another user's list pages on the last record received too; without it a pull-up
            // would only reload the first page.
            ArrayList<RecordModel> page = errorCode == 0 ? (ArrayList<RecordModel>) result : null;
            // The cursor is updated only when the page is non-empty, so an empty page keeps the
            // previous value.
            if (page != null && page.size() > 0) {
                mLastId = page.get(page.size() - 1).displayOrder;
            }
            // For another user's list the base class updates the list itself.
            super.postResult(requestCode, errorCode, result);
        }
    }
}
