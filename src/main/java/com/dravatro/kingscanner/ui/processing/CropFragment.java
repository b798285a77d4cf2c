/*
 * Lets the user set the four crop corners of a document photo and then crop it. autoDetectImage
 * loads a scaled bitmap and detects corners on a background task, then hands both to the CropView.
 * The buttons rotate the image, switch between the detected corners and the full image bounds, or
 * crop and pass the result to ProcessingActivity's effect step. originalBitmap is shared state:
 * autoDetectImage sets it, each rotation replaces it, and rotate works on whatever it currently
 * holds. For this reason the view must exist and the image must have been loaded before the user
 * acts.
 */
package com.dravatro.kingscanner.ui.processing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.imageprocessing.CropView;
import com.dravatro.kingscanner.imageprocessing.DocumentProcessor;
import com.dravatro.kingscanner.ui.BaseActivity;
import com.dravatro.kingscanner.ui.dialog.CommonDialogBuilder;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.util.Logger;

import org.opencv.core.Point;

public class CropFragment extends Fragment implements View.OnClickListener {
    private ImageView ivBack;
    private ImageView ivRotateLeft;
    private ImageView ivRotateRight;
    private ImageView ivCropFrame;
    private ImageView ivCheck;

    private CropView cropView;

    /**
     * When true, the CropView shows the detected corners. When false, it shows the full image
     * bounds. The crop-frame button flips it.
     */
    private boolean isAutoDetect = true;
    /**
     * Written on background threads by both tasks and read back on the UI thread in their
     * onPostExecute.
     */
    private Bitmap originalBitmap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_crop, null);
        cropView = view.findViewById(R.id.cropView);
        ivBack = view.findViewById(R.id.ivBack);
        ivRotateLeft = view.findViewById(R.id.ivRotateLeft);
        ivRotateRight = view.findViewById(R.id.ivRotateRight);
        ivCropFrame = view.findViewById(R.id.ivCropFrame);
        ivCheck = view.findViewById(R.id.ivCheck);

        ivBack.setOnClickListener(this);
        ivRotateLeft.setOnClickListener(this);
        ivRotateRight.setOnClickListener(this);
        ivCropFrame.setOnClickListener(this);
        ivCheck.setOnClickListener(this);

        return view;
    }

    /**
     * The task dismisses the activity's progress dialog when it finishes, but unlike rotate it
     * never shows one. The caller is expected to have shown it.
     */
    public void autoDetectImage(final String path) {
        Logger.debug("autoDetectImage");
        new AsyncTask<Void, Void, Point[]>() {
            @Override
            protected Point[] doInBackground(Void... voids) {
                originalBitmap = ImageUtils.loadScaledBitmap(path);
                // For an unreadable path, detection is skipped. onPostExecute then tests
                // originalBitmap, not the returned corners, to decide that loading failed.
                if(originalBitmap == null){
                    return null;
                }
                return DocumentProcessor.detectCorners(originalBitmap);
            }

            @Override
            protected void onPostExecute(Point[] corners) {
                super.onPostExecute(corners);
                ((BaseActivity) getActivity()).dismissProgressDialog();
                // A load failure shows a toast and closes the whole hosting activity.
                if(originalBitmap == null){
                    Toast.makeText(getContext(), getString(R.string.can_not_read_files), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }else {
                    cropView.setImage(originalBitmap, corners);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // The builder is created on every click but is used only by the check button's error path.
        CommonDialogBuilder dialogBuilder = new CommonDialogBuilder(getActivity());
        switch (view.getId()){
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
            case R.id.ivRotateLeft:
                // 270 degrees is a quarter turn to the left. rotate passes it on to postRotate and
                // CropView.applyMatrix.
                rotate(270);
                break;
            case R.id.ivRotateRight:
                rotate(90);
                break;
            case R.id.ivCropFrame:
                isAutoDetect = !isAutoDetect;
                // Turning detection back on restores the saved corner points, while turning it off
                // stretches the frame to the image edges. The icon is swapped to match each state.
                if(isAutoDetect) {
                    cropView.restorePoints();
                    ivCropFrame.setImageResource(R.drawable.ic_fullscreen_white_24px);
                }else {
                    cropView.resetToFullBound();
                    ivCropFrame.setImageResource(R.drawable.ic_fullscreen_exit_white_24px);
                }
                break;
            case R.id.ivCheck:
                // Invalid corners stop the crop behind a notice that cannot be cancelled. Nothing
                // is passed on in that case.
                if (!cropView.arePointsValid()) {
                    dialogBuilder.setTitle(getString(R.string.notice));
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setMessage(getString(R.string.can_not_crop_image));
                    dialogBuilder.setActionRight(getString(R.string.ok), null);
                    dialogBuilder.build().show();
                    return;
                }
                cropView.cropImage(new CropView.CropCallback() {
                    @Override
                    public void onCropped(Bitmap bitmap) {
                        // The cropped bitmap goes straight to the next step. This cast assumes the
                        // fragment is hosted by ProcessingActivity.
                        Logger.debug("onCropped " + bitmap.getWidth() + " " + bitmap.getHeight());
                        ((ProcessingActivity) getActivity()).startEffectStep(bitmap);
                    }
                });
                break;
        }
    }

    /**
     * The same matrix rotates the stored bitmap and is handed to CropView.applyMatrix. Callers
     * pass only 90 or 270.
     */
    private void rotate(final float degrees) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The field now points at the rotated bitmap, so a later rotation builds on this
                // one.
                originalBitmap = ImageUtils.transformBitmap(originalBitmap, matrix);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ((BaseActivity) getActivity()).dismissProgressDialog();
                // The last argument is true only for a right turn. For 90, 90/90 = 1 gives true;
                // for 270, 270/90 = 3 gives false.
                cropView.applyMatrix(originalBitmap, matrix, (degrees / 90.0f) == 1.0f);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseActivity) getActivity()).showProgressDialog(null);
            }
        }.execute();
    }

    /**
     * Asks the CropView to release its image. originalBitmap is left unchanged here.
     */
    public void release() {
        cropView.releaseImage();
    }
}
