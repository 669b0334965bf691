/*
 * Base activity that removes the window title, reports each screen's resume and pause to the
 * MobclickAgent analytics library under the concrete subclass's class name, and manages one
 * network request and one progress dialog for subclasses. Subclasses start a request and register
 * it with setNetworkRequest, which cancels any earlier one, and may show a progress dialog around
 * it. If the user cancels that dialog, its listener also cancels the registered request. onDestroy
 * tears down whichever of the two is still active, and the toast helpers turn result codes or
 * strings into short messages.
 */
package com.talletia.Talletia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.network.NetworkRequest;
import com.talletia.tools.HttpTools;
import com.umeng.analytics.MobclickAgent;

/**
 * class to handle network request and UI.<br>
 */
public class BaseActivity extends Activity {
    
    /**
     * The single request this screen currently owns; setNetworkRequest cancels and replaces it,
     * and cancelling the progress dialog clears it.
     */
    private NetworkRequest mNetworkRequest;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which subclasses call after super.onCreate returns,
        // because window features cannot be requested once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// delete title
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // The page name is the runtime subclass name, so each derived screen is tracked as a
        // separate page.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling a showing dialog fires its cancel listener, which also cancels the request,
        // so the request is cancelled directly only when no dialog is showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        } else if (mNetworkRequest != null) {
            mNetworkRequest.cancel(true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Layouts that include a content_title view get the text there; all other layouts fall
        // back to the standard window title.
        TextView titleView = (TextView) findViewById(R.id.content_title);
        if (titleView != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * set network request task. cancel last network request if has.
     * @param request
     */
    protected void setNetworkRequest(NetworkRequest request) {
        if (mNetworkRequest != null) {
            mNetworkRequest.cancel(true);
        }
        this.mNetworkRequest = request;
    }

    /**
     * show progress dialog with message
     * @param message
     */
    protected void showProgressDialog(String message) {
        if (!isFinishing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
            // Cancelable so the back key can abort the wait, while touches outside the dialog
            // cannot.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(message);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mProgressDialog = null;
                }
            });
            // A back-key cancellation also cancels and forgets the pending request, not just the
            // dialog.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mProgressDialog = null;
                    if (mNetworkRequest != null && !mNetworkRequest.isCancelled()) {
                        mNetworkRequest.cancel(true);
                        mNetworkRequest = null;
                    }
                }
            });

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    /**
     * show progress dialog with resource id
     * @param resId resource id
     */
    protected void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }
    
    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later onDestroy finds no dialog and
        // cancels the request directly.
        mProgressDialog = null;
    }
    
    protected final void showError(int resultCode) {
        showToast(HttpTools.getErrorResId(resultCode));
    }

    protected void showToast(int resId) {
        // A resource id of 0 means no message, so showError shows nothing for result codes that
        // HttpTools maps to 0.
        if (resId != 0) {
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showToast(String str) {
        if (str != null) {
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }
}
