/*
 * Shows one photo full screen; its path arrives in the EXTRA_PHOTO_PATH extra. A tap closes the
 * screen. A long press opens a save dialog, but only when a file named after the photo exists in
 * the app's internal files directory. Choosing save copies that file to an image folder on
 * external storage. mDialog holds the open dialog from showSavePhotoDialog until one of its
 * buttons dismisses it.
 */
package com.talletia.Talletia;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordPhotoActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * {@link String}，含义：照片地址。
     */
    public static String EXTRA_PHOTO_PATH = "photo";

    //照片地址
    private String mPhotoPath;

    //照片显示的{@link UrlImageView}
    private UrlImageView mPhotoView;

    /**
     * Non-null only while the save dialog is held. The save and cancel clicks set it to null, so a
     * repeated click does nothing.
     */
    private Dialog mDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPhotoPath = intent.getStringExtra(EXTRA_PHOTO_PATH);

        setContentView(R.layout.activity_record_photo);
        initView();
    }

    //初始化界面
    private void initView() {
        mPhotoView = (UrlImageView) findViewById(R.id.activity_record_photo_image);
        mPhotoView.setOnClickListener(this);
        mPhotoView.setOnLongClickListener(this);
        //指定{@link UrlImageView}显示照片
        mPhotoView.setImagePath(mPhotoPath, R.drawable.img_topic_default, 1024 * 1024);
    }

    //根据照片的url单独保存一份该照片到sdcard，以url形式命名。
    private void savePhoto() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            showToast(R.string.sdcard_unavailable);
        } else {
            // The source is the internal copy whose name Tools.getFileNameFromUrl derives from the
            // photo path; onLongClick checks the same name. If the file is gone, nothing happens
            // and no message is shown.
            File file = new File(getFilesDir(), Tools.getFileNameFromUrl(mPhotoPath));
            if (file.exists()) {
                File dir = new File(Environment.getExternalStorageDirectory(), "talletia/image");
                // The mkdirs result is ignored. If the folder cannot be made,
                // FileNotFoundException is thrown when the output stream opens.
                dir.mkdirs();
                File dst = new File(dir, ImageTools.generatePhotoPath(mPhotoPath));
                FileInputStream  fis;
                FileOutputStream fos;
                int length;
                byte[] buff = new byte[1024 * 4];
                try {
                    fis = new FileInputStream(file);
                    fos = new FileOutputStream(dst);
                    // Copies in 4 KB chunks until read returns -1 at the end of the file.
                    while ((length = fis.read(buff)) > 0) {
                        fos.write(buff, 0, length);
                    }
                    fos.flush();
                    fis.close();
                    fos.close();
                    showToast(getString(R.string.save_photo_done_value, dst.getPath()));                    
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showToast(R.string.error_save_photo_failed);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure partway through removes the partial destination file, so no
                    // truncated photo is left.
                    dst.delete();
                    showToast(R.string.error_save_photo_failed);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_record_photo_image:
                finish();
                break;
            // The dialog's buttons share this listener with the photo view. Save runs only if the
            // dialog is still held.
            case R.id.dialog_save_photo_do:
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                    savePhoto();
                }
                break;
            case R.id.dialog_save_photo_cancel:
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        String name = Tools.getFileNameFromUrl(mPhotoPath);
        File file = new File(getFilesDir(), name);
        // The dialog is offered only when the internal file exists, because savePhoto copies from
        // it. Returning true consumes the long press, so no click follows.
        if (file.exists()) {
            showSavePhotoDialog();
        }
        return true;
    }

    //弹出保存照片的对话框
    private void showSavePhotoDialog() {
        mDialog = new Dialog(this, R.style.Theme_sheet_dialog);
        // Touching outside cancels the dialog without passing through onClick, so mDialog keeps
        // its reference until the next showSavePhotoDialog replaces it.
        mDialog.setCanceledOnTouchOutside(true);

        View view = getLayoutInflater().inflate(R.layout.dialog_save_photo, null);
        mDialog.setContentView(view);

        view.findViewById(R.id.dialog_save_photo_do).setOnClickListener(this);
        view.findViewById(R.id.dialog_save_photo_cancel).setOnClickListener(this);
        mDialog.show();
    }
}
