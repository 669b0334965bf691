/*
 * Changes the account password. The save button validates the three fields, then sends the old and
 * new passwords with the stored token through ChangePasswordRequest while a progress dialog is
 * shown. postResult closes the dialog and either finishes the screen on success or shows the error
 * mapped from the result code. Cancelling the dialog with the back key also cancels the request
 * through BaseActivity.
 */
package com.talletia.Talletia;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.network.NetworkClient;
import com.talletia.network.json.ChangePasswordRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

/**
 * Change password Activity.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener, NetworkClient {
    EditText mOldPassword;
    EditText mNewPassword;
    EditText mNewPasswordRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initView();
    }

    private void initView() {
        // The title is written straight into content_title, so this layout must contain that view.
        TextView title = (TextView) findViewById(R.id.content_title);
        title.setText(R.string.title_change_password);

        mOldPassword = (EditText) findViewById(R.id.activity_change_password_old_password);
        mNewPassword = (EditText) findViewById(R.id.activity_change_password_new_password);
        mNewPasswordRepeat = (EditText) findViewById(R.id.activity_change_password_repeat_new_password);
        findViewById(R.id.content_title_back_btn).setOnClickListener(this);
        findViewById(R.id.activity_change_password_save_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.content_title_back_btn:
            finish();
            break;
        case R.id.activity_change_password_save_btn: {
            // All three fields are trimmed, so leading and trailing spaces are never part of the
            // password that is sent.
            String password = mOldPassword.getText().toString().trim();
            String newPassword = mNewPassword.getText().toString().trim();
            String newPasswordRepeat = mNewPasswordRepeat.getText().toString().trim();

            // The checks run in order and only the first failure is reported; an empty repeat with
            // a non-empty new password fails as a mismatch.
            if (password.length() == 0) {
                Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
            } else if (newPassword.length() == 0) {
                Toast.makeText(this, R.string.new_password_empty, Toast.LENGTH_SHORT).show();
            } else if (!newPassword.equals(newPasswordRepeat)) {
                Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_SHORT).show();
            } else {
                changePasswordByNetwork(password, newPassword);
            }
        }
            break;
        default:
            break;
        }
    }

    void changePasswordByNetwork(String password, String newPassword) {
        boolean connected = Tools.getConnectNetState(this);
        if (connected) {
            showProgressDialog(R.string.sending_request);
            // Request code 0; postResult does not check it because this screen sends only this one
            // request.
            ChangePasswordRequest request = new ChangePasswordRequest(this, 0);
            // The token is read from shared preferences, and the second argument is passed as
            // null.
            request.setToken(SharedPreferencesTools.getToken(this), null);
            request.setData(password, newPassword);
            request.execute();
            setNetworkRequest(request);
        } else {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void postResult(int requestCode, int resultCode, Object resultData) {
        // The dialog is dismissed first on every result, whether it succeeded or failed.
        dismissProgressDialog();
        if (resultCode == 0) {
            Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // On failure the screen stays open, so the user can correct the fields and save again.
            showError(resultCode);
        }
    }
}
