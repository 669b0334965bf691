/*
 * Shows the user's message timeline in a pull-to-refresh list, with a menu button in the title
 * bar. Every fetch goes through getMessagesByNetwork: a lastMsgId of 0 marks a full update, and
 * any other value asks for the page after that message. The reply comes back in postResult, which
 * replaces or appends to mMessageList and then refreshes the adapter and the empty view. Pulling
 * down reloads from 0, pulling up pages on from the last listed message, and tapping a row opens
 * the record detail for its trackId.
 */
package com.talletia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia.CyclingRecordDetailActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.model.MessageListModel;
import com.talletia.model.MessageModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetMessageTimeLineRequest;
import com.talletia.tools.EmojiTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import java.util.ArrayList;

public class MessageFragment extends BaseFragment implements View.OnClickListener, NetworkClient, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener{
    
    /**
     * Each request carries one of these codes back to postResult, which uses it to choose between
     * replacing the list and appending to it.
     */
    private static final int NETWORK_REQUEST_CODE_UPDATE = 0;
    private static final int NETWORK_REQUEST_CODE_LOAD_MORE = 1;
    
    /**
     * Stays null until the first successful update; getCount treats null as zero rows.
     */
    private ArrayList<MessageModel> mMessageList;
    private PullToRefreshListView mPullToRefreshListView;

    private BaseAdapter mMessageAdapter;
    private TextView mEmptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(savedInstanceState);
        // A full load runs on every activity creation, whether or not there is saved state.
        getMessagesByNetwork(0);
    }
    
    private void initView(Bundle savedInstanceState){
        ((TextView)findViewById(R.id.content_title)).setText(R.string.title_message);
        ImageView backImg = (ImageView)findViewById(R.id.content_title_back_btn);
        backImg.setImageResource(R.drawable.btn_title_menu_gray);
        backImg.setOnClickListener(this);
        
        mEmptyView = (TextView)findViewById(R.id.fragment_message_empty);
        mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.fragment_message_pull_to_refresh);
        mPullToRefreshListView.setOnRefreshListener(this);
        ListView listView = mPullToRefreshListView.getRefreshableView();
        mMessageAdapter = new MessageAdapter();
        listView.setAdapter(mMessageAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.content_title_back_btn:{
            MainActivity activity = (MainActivity)getActivity();
            activity.showMenu();
            break;
        }

        default:
            break;
        }
    }
    
    @Override
    public void postResult(int requestCode, int resultCode, Object data) {
        dismissProgressDialog();
        // The refresh indicator is stopped on success and on error alike.
        mPullToRefreshListView.onRefreshComplete();  // stop pull down to refresh
        // A resultCode of 0 means success; any other value goes to showError and leaves the list
        // untouched.
        if(resultCode == 0){
            if(requestCode == NETWORK_REQUEST_CODE_UPDATE){
                MessageListModel messageModel = (MessageListModel)data;
                // The whole list is replaced; if the model's list is null, getCount returns 0 and
                // the empty view is shown.
                mMessageList = messageModel.messageList;
                mMessageAdapter.notifyDataSetChanged();
                updateEmptyView();
            }else{
                MessageListModel messageModel = (MessageListModel)data;
                // An empty or missing page means no older messages, so the list and views stay as
                // they are.
                if(messageModel == null || messageModel.messageList == null || messageModel.messageList.size() == 0){
                    // no more message
                }else{
                    // Load-more is only requested when the list held at least one message, so
                    // mMessageList is non-null here; example: 20 listed plus a page of 10 gives 30
                    // rows, with the new ones at the end.
                    mMessageList.addAll(messageModel.messageList);
                    mMessageAdapter.notifyDataSetChanged();
                    updateEmptyView();
                }
            }
        }else{
            showError(resultCode);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up through the AdapterView rather than by indexing mMessageList
        // directly.
        MessageModel message = (MessageModel)parent.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), CyclingRecordDetailActivity.class);
        // trackId is sent as a string, whatever its numeric type in the model.
        intent.putExtra("trackId", String.valueOf(message.trackId));
        getActivity().startActivity(intent);
    }
    
    private void updateEmptyView(){
        if(mMessageList == null || mMessageList.size() == 0){
            mEmptyView.setVisibility(View.VISIBLE);
        }else{
            mEmptyView.setVisibility(View.GONE);
        }
    }
    
    private void getMessagesByNetwork(int lastMsgId){
        // When offline, no request is sent; the pull indicator is stopped here, since postResult
        // will never run, and a toast is shown.
        boolean connectState = Tools.getConnectNetState(getActivity());
        if(connectState){
            showProgressDialog(R.string.getting_message_list);
            // Example: lastMsgId 0 sends NETWORK_REQUEST_CODE_UPDATE and the reply replaces the
            // list; lastMsgId 57 sends NETWORK_REQUEST_CODE_LOAD_MORE and the reply is appended.
            GetMessageTimeLineRequest req = new GetMessageTimeLineRequest(this,  lastMsgId == 0 ? NETWORK_REQUEST_CODE_UPDATE : NETWORK_REQUEST_CODE_LOAD_MORE);
            req.setToken(SharedPreferencesTools.getToken(getActivity()), null);
            req.setData(lastMsgId);
            req.execute();
            setNetworkRequest(req);
        }else{
            mPullToRefreshListView.onRefreshComplete();  // stop pull down to refresh
            Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        getMessagesByNetwork(0);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Example: messages with ids 90, 75 and 60 give lastMsgId 60; with an empty or null list,
        // lastMsgId stays 0 and the pull acts as a full refresh.
        int lastMsgId = 0;
        if(mMessageList != null && mMessageList.size() > 0){
            lastMsgId = mMessageList.get(mMessageList.size()-1).id;
        }
        getMessagesByNetwork(lastMsgId);
    }
    
    private class MessageAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mMessageList == null ? 0 : mMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            // Valid only for positions below getCount, which is 0 while the list is null.
            return mMessageList.get(position);     
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick relies on position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageModel message = mMessageList.get(position);
            final ViewHolder holder;
            // A holder is built once per inflated row and stored in its tag; recycled rows fetch
            // it back from the tag.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_message, parent, false);
                holder = new ViewHolder(convertView);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            int defaultRes = Tools.getDefaultUserAvatar(message.user.gender);
            holder.avatar.setImagePath(message.user.avatar_url, defaultRes, 10000);
            holder.timestamp.setText(Tools.formatTime(message.timestamp));
            // Type 0 shows the sender's name and the text with emoji parsed; type 1 clears the
            // name and fills the sender's name into the R.string.like_value text.
            if(message.type == 0){
                holder.username.setText(message.user.name);
                holder.content.setText(EmojiTools.getInstance(getActivity()).parse(getActivity(), message.content));
            }else if(message.type == 1){
                holder.username.setText("");
                holder.content.setText(getString(R.string.like_value, message.user.name));
            }
            return convertView;
        }
        
    }
    
    /**
     * Caches the row's child views so getView skips repeated findViewById calls; the constructor
     * stores itself in the row's tag.
     */
    private static class ViewHolder{
        final UrlImageView avatar;
        final TextView username;
        final TextView content;
        final TextView timestamp;
        
        private ViewHolder(View parent){
            avatar = (UrlImageView)parent.findViewById(R.id.item_message_user_avatar);
            username = (TextView)parent.findViewById(R.id.item_message_username);
            content = (TextView)parent.findViewById(R.id.item_message_content);
            timestamp = (TextView)parent.findViewById(R.id.item_message_timestamp);
            parent.setTag(this); 
        }
    }

}
