/*
 * Runs a camera preview that scans for a dock's QR code and hands a matching lease code to the
 * lease screen. The camera is opened in onResume and released in onPause, while the preview
 * surface arrives through the holder callbacks. Preview starts from whichever of onResume and
 * surfaceCreated finds the other one ready. Frames arrive one at a time through a one-shot preview
 * callback that is re-armed after every attempt that keeps scanning, so decoding never queues up
 * behind the camera.
 */
package com.talletia.zxing;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talletia.Talletia.BaseActivity;
import com.talletia.Talletia.LeaseActivity;
import com.talletia.Talletia.R;

import java.io.IOException;
import java.util.List;

/**
 * Scans the QR code on a dock with the camera preview. A code of the form "[box-pillar]" opens
 * LeaseActivity with it as extra "code"; other contents are reported and scanning goes on.
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener,
		SurfaceHolder.Callback, Camera.PreviewCallback {

	/** The form LeaseActivity splits: "[", box number, "-", pillar number, "]". */
	private static final String LEASE_CODE_PATTERN = "\\[[^\\[\\]\\-\\s]+-[^\\[\\]\\-\\s]+\\]";

	/**
	 * One reader is reused for every frame; decode resets it after each attempt.
	 */
	private final QRCodeReader mReader = new QRCodeReader();
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private boolean mHasSurface;
	/**
	 * The last non-lease text that was reported, so holding the same wrong code in view shows its
	 * toast only once.
	 */
	private String mLastUnsupported;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.title_lease_bicycle);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A thrown RuntimeException and a null result are handled alike: with no camera the
			// screen closes.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			finish();
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		// In portrait the preview is turned 90 degrees; landscape keeps the camera's default
		// orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mCamera.setDisplayOrientation(90);
		}
		// Arms the first frame; onPreviewFrame re-arms the callback after each attempt.
		mCamera.setOneShotPreviewCallback(this);
		if (mHasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// Clears the callback before release so that no frame reaches this activity for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Drops a frame from a camera this activity no longer holds, such as one released in
		// onPause.
		if (camera != mCamera) {
			return;
		}
		String text = decode(data, camera.getParameters().getPreviewSize());
		// For example "[12-3]" matches, while "[12-3-4]" and "[12 -3]" do not, because each part
		// excludes brackets, hyphens and whitespace.
		if (text != null && text.matches(LEASE_CODE_PATTERN)) {
			Intent intent = new Intent(this, LeaseActivity.class);
			intent.putExtra("code", text);
			startActivity(intent);
			finish();
			return;
		}
		// A null text means no code was found in this frame, and nothing is reported.
		if (text != null && !text.equals(mLastUnsupported)) {
			mLastUnsupported = text;
			Toast.makeText(this, R.string.unsupported_qrcode, Toast.LENGTH_SHORT).show();
		}
		// Only the paths that keep scanning reach this re-arm; the lease path has already
		// returned.
		camera.setOneShotPreviewCallback(this);
	}

	/** Decodes the luminance (Y) plane of a preview frame, or returns null when no QR code is found. */
	private String decode(byte[] data, Camera.Size size) {
		// Reads the whole frame, unmirrored, taking its first width × height bytes as the
		// luminance plane.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Runs whether or not a code was found, so no reader state carries over to the next
			// frame.
			mReader.reset();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.content_title_back_btn) {
			finish();
		}
	}
}
