/*
 * Settings screen that shows the installed version name and the size of the internal files
 * directory, and sends each row to its action. Cache size is counted and cleared in AsyncTasks off
 * the UI thread, and the results are written to mCacheSizeView. An update check sends a
 * CheckUpdateRequest, and postResult offers the update. SoftwareDownloadTask then saves the
 * package to external storage and keeps it only if its package name and signatures match this app,
 * then opens it with the system installer. Logging out clears stored user data and returns the old
 * uid to the caller.
 */
package com.talletia.Talletia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.model.UpdateModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.CheckUpdateRequest;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class SettingsActivity extends BaseActivity implements NetworkClient, View.OnClickListener {
    /**
     * Passed to CheckUpdateRequest and handed back as requestCode in postResult, which does not
     * branch on it.
     */
    private static final int REQUEST_CODE_CHECK_UPDATE = 0;

    private TextView mCacheSizeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initView();
        // Started after initView, so mCacheSizeView is set before onPostExecute writes to it.
        new CacheCalculateTask().execute();
    }

    private void initView() {
        setTitle(R.string.title_setting);
        mCacheSizeView = (TextView) findViewById(R.id.activity_settings_cache_size);
        TextView versionView = (TextView) findViewById(R.id.activity_settings_version);
        PackageInfo info = null;
        try {
            // Flags 0 asks for no extra package details, since only versionName is read here. If
            // the lookup fails, the version text is never set.
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText(getString(R.string.current_version_value, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.activity_settings_about).setOnClickListener(this);
        findViewById(R.id.content_title_back_btn).setOnClickListener(this);
        findViewById(R.id.activity_settings_clear_cache).setOnClickListener(this);
        findViewById(R.id.activity_settings_check_update).setOnClickListener(this);
        findViewById(R.id.activity_settings_talletia_watch).setOnClickListener(this);
        findViewById(R.id.activity_settings_talletia_bike).setOnClickListener(this);
        int uid = SharedPreferencesTools.getMyUid(this);
        View logout = findViewById(R.id.activity_settings_logout);
        logout.setOnClickListener(this);
        // A uid of -1 is treated as logged out. The logout row is then hidden but keeps its space,
        // because INVISIBLE is used rather than GONE.
        logout.setVisibility(uid == -1 ? View.INVISIBLE : View.VISIBLE);
        // The bike row is set to GONE, so it takes no space in the layout.
        findViewById(R.id.activity_settings_talletia_bike).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_settings_talletia_watch:
                //对cookee watch的相应内容进行设置
                String adress = SharedPreferencesTools.getBoundDevice(this);
                if (adress != null && adress.length() > 0) {
                    Intent intent1 = new Intent(this, WatchSettingActivity.class);
                    startActivity(intent1);
                } else {
                    Intent intent = new Intent(this, WatchConnectingActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.activity_settings_talletia_bike:
                Intent intent2 = new Intent(this, BikeSettingActivity.class);
                startActivity(intent2);
                break;
            case R.id.activity_settings_clear_cache:
                //设置类：显示清除缓存对话框
                showClearCacheDialog();
                break;
            case R.id.activity_settings_check_update:
                checkUpdateByNetwork();
                break;
            case R.id.activity_settings_about:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_settings_logout:
                //注销登录
                int uid = SharedPreferencesTools.getMyUid(this);
                Intent data  = new Intent();
                data.putExtra("uid", uid);
                SharedPreferencesTools.clearUserInfo(this);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.content_title_back_btn:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void postResult(int requestCode, int resultCode, Object resultData) {
        // Closes the checking-update progress dialog first, whether the request succeeded or
        // failed.
        dismissProgressDialog();

        // A resultCode of 0 means success, and resultData is then an UpdateModel. Any other code
        // goes to the inherited showError.
        if (resultCode == 0) {
            final UpdateModel update = (UpdateModel) resultData;
            showUpdateInformationDialog(update);
        } else {
            showError(resultCode);
        }
    }

    /**
     * Accepts the archive only if it parses, carries at least one signature and names this app's
     * package. Its signature array must also equal the installed app's, element by element in
     * order. Any failed lookup returns false, so the caller deletes the file.
     */
    private boolean hasSameSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void checkUpdateByNetwork() {
        // Without a connection, only a toast is shown and no progress dialog opens.
        boolean net = Tools.getConnectNetState(this);
        if (net) {
            showProgressDialog(R.string.checking_update);
            CheckUpdateRequest request = new CheckUpdateRequest(this, REQUEST_CODE_CHECK_UPDATE);
            PackageInfo info = null;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Sends the installed versionCode. If the lookup fails, the request is still
                // executed without a version set.
                request.setData(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            request.execute();
            setNetworkRequest(request);
        } else {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private class CacheCalculateTask extends AsyncTask<String, String, Long> {

        @Override
        protected Long doInBackground(String... params) {
            // Sums only regular files directly inside the files directory, so subdirectories and
            // their contents are not counted.
            long size = 0;
            File dir = getFilesDir();
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.exists() && file.isFile()) {
                    size += file.length();
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (result != null) {
                // The shifts turn bytes into whole kilobytes, rounding down, and into megabytes
                // above 1024 KB. For example, 3,500,000 bytes >> 10 gives 3417, which is over
                // 1024, so >> 10 again gives 3 and "3m". 1500 bytes gives "1k". Exactly 1024 KB
                // stays "1024k", and under 1024 bytes shows as empty.
                result = result >> 10;
                if (result == 0) {
                    mCacheSizeView.setText(R.string.cache_empty);
                } else if (result > 1024) {
                    result = result >> 10;
                    mCacheSizeView.setText(String.format(Locale.getDefault(), "%dm", result));
                } else {
                    mCacheSizeView.setText(String.format(Locale.getDefault(), "%dk", result));
                }
            }
        }

    }

    private class CacheClearTask extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            File dir = getFilesDir();
            File[] files = dir.listFiles();
            // Deletes only regular files at the top of the files directory, the same set
            // CacheCalculateTask counts. This includes the internal photo copies that
            // RecordPhotoActivity saves from. Each delete result is ignored.
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissProgressDialog();
            Toast.makeText(SettingsActivity.this, R.string.done_clear_cache, Toast.LENGTH_SHORT)
                    .show();
            // Sets the text to empty without recounting, because the task always returns 0 and
            // carries no size.
            mCacheSizeView.setText(R.string.cache_empty);

        }

    }

    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.clear_cache_confirm));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The progress dialog opened here is closed in CacheClearTask.onPostExecute.
                showProgressDialog(R.string.cleaning_cache);
                new CacheClearTask().execute();

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showUpdateInformationDialog(final UpdateModel update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_version_publish);
        builder.setMessage(update.message);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The download is refused when external storage is unavailable, because the
                // package is written there.
                if (!Tools.isExternalStorageAvailable()) {
                    Toast.makeText(SettingsActivity.this, R.string.sdcard_unavailable,
                            Toast.LENGTH_SHORT).show();
                } else {
                    showUpdateProgressDialog(update.path);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showUpdateProgressDialog(String url) {
        // A null download path shows neither a dialog nor an error.
        if (url != null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(R.string.downloading_new_version);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            // Outside touches are ignored, but the back key still cancels the dialog. The cancel
            // listener below then cancels the download task with interruption.
            dialog.setCanceledOnTouchOutside(false);

            final SoftwareDownloadTask downloadTask = new SoftwareDownloadTask(url, dialog);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    downloadTask.cancel(true);
                }
            });
            downloadTask.execute();
            dialog.show();
        }
    }

    private class SoftwareDownloadTask extends AsyncTask<String, Integer, String> implements
            HttpTools.onProgressUpdateListener {
        private String mUrl;
        private ProgressDialog mProgressDialog;

        private SoftwareDownloadTask(String url, ProgressDialog dialog) {
            mUrl = url;
            mProgressDialog = dialog;
        }

        @Override
        protected String doInBackground(String... params) {
            String filename = Tools.getFileNameFromUrl(mUrl);
            // Writes into a folder named after the package at the root of external storage,
            // replacing any same-named file left from an earlier attempt.
            File direct = new File(Environment.getExternalStorageDirectory(), getPackageName());
            direct.mkdirs();
            File file = new File(direct, filename);
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
                file.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(file);
                // Writes the body to fos and reports progress through this task's
                // onProgressUpdate(int) callback.
                HttpTools.downloadFile(mUrl, fos, this);
                fos.close();
                // The check runs after the stream is closed, so the archive is complete when
                // PackageManager parses it. A mismatch deletes the file and returns null, which
                // onPostExecute reports as a failed update.
                if (!hasSameSignature(file)) {
                    file.delete();
                    return null;
                }
                return file.getAbsolutePath();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (result != null) {
                File file = new File(result);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Hands the file to the system package installer using its file URI and the APK
                // MIME type.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(intent);
            } else {
                Toast.makeText(SettingsActivity.this, R.string.update_failed, Toast.LENGTH_SHORT)
                        .show();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            mProgressDialog.setProgress(progress);
        }

        @Override
        public void onProgressUpdate(int progress) {
            // HttpTools calls this from the download thread. publishProgress forwards the value to
            // onProgressUpdate(Integer...) on the UI thread, which moves the dialog's bar.
            publishProgress(progress);
        }

    }
}
