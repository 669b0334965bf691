/*
 * Common base for the app's fragments. It reports page start and end to the Umeng analytics agent
 * on resume and pause. It keeps at most one registered network request and one progress dialog,
 * and offers toast, error and view lookup helpers. The dialog and request are linked: when the
 * user cancels the dialog the request is cancelled too, and setNetworkRequest cancels whichever
 * request it replaces. findViewById and query go through getView() and getActivity(), so they work
 * only while the fragment has a view and is attached.
 */
package com.talletia.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.talletia.network.NetworkRequest;
import com.talletia.tools.HttpTools;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    /**
     * Null whenever no dialog is showing; the dismiss and cancel listeners reset it, so the next
     * show builds a fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Most recent request registered by a subclass; it is not cleared when the request completes.
     */
    private NetworkRequest mNetworkRequest;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A showing dialog is cancelled rather than the request directly, because its cancel
        // listener then cancels the request; with no dialog showing, the request is cancelled
        // here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        } else if (mNetworkRequest != null) {
            mNetworkRequest.cancel(true);
        }
    }

    protected void setNetworkRequest(NetworkRequest request) {
        // Only one request is tracked, so the previous one is cancelled before it is replaced.
        if (null != mNetworkRequest) {
            mNetworkRequest.cancel(true);
        }

        mNetworkRequest = request;
    }

    protected final void showProgressDialog(String hint) {
        // Skipped when detached or when the activity is finishing, since a dialog needs a live
        // window.
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }

        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setIndeterminate(false);
        // Cancelable lets the back key close the dialog, and through the cancel listener that also
        // cancels the pending request; touches outside are ignored.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(hint);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mProgressDialog = null;
            }
        });
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mProgressDialog = null;

                if (mNetworkRequest != null
                        && !mNetworkRequest.isCancelled()) {
                    mNetworkRequest.cancel(true);
                }

                mNetworkRequest = null;
            }
        });

        // Calling again while the dialog is already showing only updates its message and
        // listeners.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected final void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    protected final void dismissProgressDialog() {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }

        // Dismisses only when a dialog exists and is showing; otherwise nothing changes.
        if (!(null == mProgressDialog || !mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected final void showError(int error) {
        showToast(HttpTools.getErrorResId(error));
    }

    protected final void showToast(int resId) {
        // A resource id of 0 is treated as no message, so nothing is shown.
        if (getActivity() != null && resId != 0) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    protected final void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected View findViewById(int resId) {
        return getView().findViewById(resId);
    }

    protected Cursor query(Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        return getActivity().getContentResolver().query(uri, projection,
                selection, selectionArgs, sortOrder);
    }
}
