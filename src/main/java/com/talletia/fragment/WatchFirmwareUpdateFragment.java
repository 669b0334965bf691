/*
 * Downloads a firmware image from the "url" argument into external storage while a horizontal
 * progress dialog shows the percentage, then asks TalletiaWatchConnectingService to start the DFU
 * connection with the saved file's path. A receiver registered in onCreate and unregistered in
 * onDestroy passes DfuBaseService progress and error broadcasts to updateProgressBar, which
 * retitles, advances or dismisses that same dialog. A non-null mDownloadTask marks the download
 * phase, so onCancel either cancels the task or, afterwards, broadcasts a DFU abort and reconnects
 * to the bound watch. The task starts in onActivityCreated, and both it and the receiver write to
 * mProgressDialog, which onCreateDialog sets.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.talletia.Talletia.R;
import com.talletia.ble.dfu.DfuBaseService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WatchFirmwareUpdateFragment extends DialogFragment {
	private String mFirmwareUrl;
	private ProgressDialog mProgressDialog;
	/**
	 * Non-null only while the download runs; onPostExecute clears it, which is how onCancel tells
	 * the download phase from the DFU phase.
	 */
	private FirmwareDownloadTask mDownloadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// The fragment's arguments must carry the firmware URL under "url"; it names the local
		// file and is the download source.
		mFirmwareUrl = args.getString("url");

		IntentFilter filter = new IntentFilter();
		filter.addAction(DfuBaseService.BROADCAST_PROGRESS);
		filter.addAction(DfuBaseService.BROADCAST_ERROR);
		filter.addAction("com.talletia.dfu.broadcast.BROADCAST_LOG");
		getActivity().registerReceiver(mDfuUpdateReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		getActivity().unregisterReceiver(mDfuUpdateReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mDownloadTask = new FirmwareDownloadTask();
		mDownloadTask.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.downloading_new_version);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		// Outside touches are ignored, but a back press still cancels the dialog and reaches
		// onCancel.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		mProgressDialog = progressDialog;
		return progressDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mDownloadTask != null) {
			// cancel(true) interrupts the background thread, and a cancelled AsyncTask skips
			// onPostExecute, so no DFU connection is started.
			mDownloadTask.cancel(true);
		} else {
			Activity activity = getActivity();
			if (activity != null) {
				// ask the DFU service to abort, then reconnect to the bound watch
				Intent broadcast = new Intent(DfuBaseService.BROADCAST_ACTION);
				broadcast.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT);
				activity.sendBroadcast(broadcast);

				Intent serviceIntent = new Intent(activity,
						TalletiaWatchConnectingService.class);
				serviceIntent.setAction("Talletia.Action.Ble.Connect");
				serviceIntent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS,
						SharedPreferencesTools.getBoundDevice(activity));
				activity.startService(serviceIntent);
			}
		}
		if (getActivity() != null) {
			Toast.makeText(getActivity(), "升级已取消", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Ignores its params, relays HttpTools download progress to the dialog on the UI thread, and
	 * returns the saved file's absolute path, or null on any failure.
	 */
	private class FirmwareDownloadTask extends
			AsyncTask<String, Integer, String> implements
			HttpTools.onProgressUpdateListener {

		@Override
		public void onProgressUpdate(final int progress) {
			// HttpTools calls this listener method while downloading; publishProgress hands the
			// value to the Integer... overload, which runs on the UI thread.
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int prg = progress[0];
			mProgressDialog.setProgress(prg);
		}

		@Override
		protected String doInBackground(String... params) {
			Activity activity = getActivity();
			if (activity != null) {
				String fileName = Tools.getFileNameFromUrl(mFirmwareUrl);
				File baseDir = Environment.getExternalStorageDirectory();
				File localFile = new File(baseDir, fileName);
				// Canonical paths resolve ".." segments, so a URL file name that would land
				// outside external storage is refused and onPostExecute reports a failed download.
				if (!isInsideDirectory(baseDir, localFile)) {
					return null;
				}
				localFile.mkdirs();
				if (localFile.exists()) {
					localFile.delete();
				}
				try {
					localFile.createNewFile();
					localFile.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(localFile);

					// downloadFile writes into fos and reports progress through this task; the
					// path is returned only if it finishes without an IOException.
					HttpTools.downloadFile(mFirmwareUrl, fos, this);
					return localFile.getAbsolutePath();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String filePath) {
			// Clearing the task here moves any later cancel to the DFU abort branch of onCancel.
			mDownloadTask = null;
			Activity activity = getActivity();
			if (activity != null) {
				if (filePath != null) {
					Toast.makeText(activity, "固件下载完成", Toast.LENGTH_SHORT)
							.show();
					mProgressDialog.setTitle("正在进入下载模式");
					mProgressDialog.setIndeterminate(true);
					Intent intent = new Intent(activity,
							TalletiaWatchConnectingService.class);
					intent.setAction("Talletia.Action.Ble.DFU.Connect");
					// The service receives the local file path, not the remote URL, under "url".
					intent.putExtra("url", filePath);
					activity.startService(intent);
				} else {
					Toast.makeText(activity, R.string.download_failed,
							Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
				}
			} else {
				mProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Compares canonical paths and appends a separator so that a sibling sharing the prefix fails:
	 * with base "/a/b", "/a/bc/f" is rejected while "/a/b/f" passes. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// negative values are DFU status codes, others are the transfer percentage or, with error, an
	// error code
	private void updateProgressBar(int progress, boolean error) {
		switch (progress) {
		case DfuBaseService.PROGRESS_CONNECTING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_connecting);
			break;
		case DfuBaseService.PROGRESS_STARTING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_starting);
			break;
		case DfuBaseService.PROGRESS_VALIDATING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_validating);
			break;
		case DfuBaseService.PROGRESS_DISCONNECTING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_disconnecting);
			break;
		case DfuBaseService.PROGRESS_COMPLETED:
			// Completion closes the dialog and asks the service to reconnect to the bound watch in
			// normal mode.
			mProgressDialog.dismiss();
			Activity activity = getActivity();
			if (activity != null) {
				Toast.makeText(getActivity(), "升级完成", Toast.LENGTH_SHORT)
						.show();
				Intent serviceIntent = new Intent(activity,
						TalletiaWatchConnectingService.class);
				serviceIntent.setAction("Talletia.Action.Ble.Connect");
				serviceIntent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS,
						SharedPreferencesTools.getBoundDevice(activity));
				activity.startService(serviceIntent);
			}
			break;
		case DfuBaseService.PROGRESS_ABORTED:
			// An abort leaves the dialog open with only its title changed.
			mProgressDialog.setTitle(R.string.dfu_status_aborted);
			break;

		default:
			// Any other value with the error flag is an error code; the dialog closes and a toast
			// reports the failure.
			if (error) {
				mProgressDialog.dismiss();
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.dfu_status_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// A percentage of 0 marks the start of the transfer, so the title changes once there.
			if (progress == 0) {
				mProgressDialog.setTitle("正在发送固件到码表");
			}
			mProgressDialog.setIndeterminate(false);
			if (!error) {
				mProgressDialog.setProgress(progress);
			}
			break;
		}
	}

	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (DfuBaseService.BROADCAST_PROGRESS.equals(action)) {
				final int progress = intent.getIntExtra(
						DfuBaseService.EXTRA_DATA, 0);
				updateProgressBar(progress, false);
			} else if (DfuBaseService.BROADCAST_ERROR.equals(action)) {
				final int error = intent.getIntExtra(DfuBaseService.EXTRA_DATA,
						0);

				updateProgressBar(error, true);
			}
		}
	};
}
