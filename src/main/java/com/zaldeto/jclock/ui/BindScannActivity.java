/*
 * Scans a QR code through the back camera's preview and passes the decoded serial and code on to
 * BindInfoActivity. The camera is opened in onResume and released in onPause, while the
 * SurfaceHolder callbacks track whether the drawing surface exists. The preview needs both, so it
 * starts from whichever of openCamera or surfaceCreated runs second. Every preview frame goes
 * through decodeFrame, and the first successful decode stops the preview so that no later frame
 * starts another bind screen.
 */
package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.ui.base.BaseActivity;

import java.io.IOException;
import java.util.List;

/**
 * 扫描智能锁上的二维码("sn,code")，识别后打开 BindInfoActivity。
 * 绑定成功后由 BindInfoActivity 通过 instance 关闭本页面。
 */
public class BindScannActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Set in onCreate and never cleared here, so it refers to the most recently created instance.
     */
    public static BindScannActivity instance;

    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private Camera camera;
    private Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_scann);
        instance = this;
        findView();
    }

    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("扫一扫");

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.bind_scann_surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("jclock", "open camera: " + e.toString());
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机!", Toast.LENGTH_SHORT).show();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        previewSize = parameters.getPreviewSize();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it, because setParameters rejects
        // values the camera does not support.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // This rotates only the on-screen preview; the frame bytes handed to onPreviewFrame keep
        // the sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("jclock", "start preview: " + e.toString());
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so that no frame arrives for a released
            // camera. The field is nulled so that surfaceCreated and decodeFrame treat the camera
            // as closed.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * 每一帧预览图(NV21)都尝试识别二维码
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = previewSize != null ? previewSize : camera.getParameters().getPreviewSize();
        decodeFrame(data, size.width, size.height);
    }

    /**
     * 从一帧 NV21 数据中识别二维码，识别成功则停止预览并打开绑定页面
     */
    void decodeFrame(byte[] data, int width, int height) {
        // NV21 puts the full-resolution luminance plane first, width * height bytes, and only that
        // plane is read. For 640x480, a frame shorter than 307200 bytes is skipped.
        if (data == null || data.length < width * height) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result;
        try {
            result = reader.decode(bitmap);
        } catch (ReaderException e) {
            return;
        } finally {
            // Runs whether or not decoding succeeded, clearing the reader's state before the next
            // frame.
            reader.reset();
        }
        // Clearing the callback stops further frames from decoding again and opening a second bind
        // screen. The preview restarts only after onPause and onResume reopen the camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        String text = result.getText().trim();
        String sn = text;
        String code = text;
        // Splits at the first comma and trims both halves: " AB12 , 3456 " gives sn "AB12" and
        // code "3456", and "a,b,c" gives "a" and "b,c". Text with no comma is used whole for both.
        int index = text.indexOf(',');
        if (index >= 0) {
            sn = text.substring(0, index).trim();
            code = text.substring(index + 1).trim();
        }
        Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("sn", sn);
        intent.setClass(BindScannActivity.this, BindInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
