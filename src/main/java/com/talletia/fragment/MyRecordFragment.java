/*
 * Wraps a UserRecordFragment that shows the current user's records, below a title bar with a menu
 * button. The child is added only on a fresh creation, with the uid from preferences as its
 * argument and "MyRecord" as its tag; on recreation the fragment manager restores the existing
 * child, so no second copy is added.
 */
package com.talletia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.tools.SharedPreferencesTools;

public class MyRecordFragment extends BaseFragment implements View.OnClickListener{

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState == null){
            Fragment userRecordFragment = new UserRecordFragment();
            Bundle bundle = new Bundle();
            // The uid is read from preferences when the child is created, so it reflects the user
            // signed in at that moment.
            bundle.putInt("uid", SharedPreferencesTools.getMyUid(getActivity()));
            userRecordFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.fragment_my_record_content, userRecordFragment,  "MyRecord").commit();
        }           

        ImageView menuBtn = (ImageView)findViewById(R.id.content_title_back_btn);
        menuBtn.setImageResource(R.drawable.btn_title_menu_gray);
        menuBtn.setOnClickListener(this);
        ((TextView)findViewById(R.id.content_title)).setText(R.string.title_my_record);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_record, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.content_title_back_btn:{  
            // The cast assumes the host activity is MainActivity, the same as in the other
            // fragments' menu buttons.
            MainActivity activity = (MainActivity)getActivity();
            activity.showMenu();
            break;
        }

        default:
            break;
        }
        
    }
    
}
