/*
 * Second step of processing a scan. It shows the cropped bitmap and lets the user pick one of four
 * filter modes, one of five strength levels and quarter-turn rotations, then saves the result as a
 * page. The host calls startEffect with the bitmap, which runs the pipeline mode, then rotation,
 * then level in AsyncTasks. Mode output is cached per mode and rotated, then either
 * contrast-adjusted or, in black-and-white, dilated or eroded. Each task fills the shared bitmap
 * fields off the UI thread, then sets the PhotoView, saving and restoring its zoom around the
 * swap. Saving writes the image file and inserts the new items through the item store.
 */
package com.dravatro.kingscanner.ui.processing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ItemStore;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.imageprocessing.DocumentProcessor;
import com.dravatro.kingscanner.ui.BaseActivity;
import com.dravatro.kingscanner.ui.dialog.EnterNameDialog;
import com.dravatro.kingscanner.ui.dialog.ProgressDialog;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.util.Logger;

public class EffectFragment extends Fragment implements
        View.OnClickListener {

    /**
     * Mode values index cacheModeBitmaps, so they must stay within 0..3, one slot each. They are
     * also the value persisted through AppPreferences.
     */
    private static final int MODE_MAGIC = 0;
    private static final int MODE_ORIGINAL = 1;
    private static final int MODE_GRAY = 2;
    private static final int MODE_BW = 3;

    /**
     * Strength steps. Level 3 is neutral: contrast 1.0 and, for black-and-white, no dilation or
     * erosion.
     */
    private static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3; // default
    private static final int LEVEL_4 = 4;
    private static final int LEVEL_5 = 5;

    private AppPreferences preferenceManager;

    private PhotoView ivEffect;
    private Bitmap originalBitmap;
    /**
     * appliedModeBitmap turned by angle, and the input getEffectBitmap uses for the on-screen
     * preview.
     */
    private Bitmap smallRotatedBitmap;

    private ImageView ivBack;
    private ImageView ivRotateLeft;
    private ImageView ivRotateRight;
    private ImageView ivCheck;

    private ImageView actionLevel1;
    private ImageView actionLevel2;
    private ImageView actionLevel3;
    private ImageView actionLevel4;
    private ImageView actionLevel5;

    private ImageView magicView;
    private ImageView originalView;
    private ImageView grayscaleView;
    private ImageView bwView;

    /**
     * Stays -1 until initView loads the last used mode from preferences. startEffect must run
     * before any task reads it, since it indexes cacheModeBitmaps.
     */
    private int mode = -1;
    /**
     * Clockwise rotation in degrees, kept to 0, 90, 180 or 270 by the modulo in onClick.
     */
    private int angle = 0;
    /**
     * Processed full bitmap per mode, filled lazily by applyMode and cleared by startEffect when a
     * new original arrives.
     */
    private Bitmap[] cacheModeBitmaps = new Bitmap[4];
    /**
     * Mode output before rotation and level; both the preview and the saved image start from it.
     */
    private Bitmap appliedModeBitmap;
    private Bitmap effectBitmap;
    /**
     * PhotoView zoom and pan captured before an image swap and re-applied after it.
     */
    private Matrix lastMatrix = new Matrix();
    private int level = LEVEL_3;

    /**
     * Item this scan was started from, possibly null. Its type decides whether a new document is
     * created on save and whether the name row shows.
     */
    private ScanItem mItem;

    private TextView tvDocumentName;
    private ItemStore mDataManager;
    private EnterNameDialog mNameDialog;
    private ProgressDialog progressDialog;
    private View lnTop;

    /**
     * Restores the supplementary matrix saved by cacheLastScale. Each task calls it after
     * setImageBitmap so the new image keeps the user's zoom and pan.
     */
    private void applyCache() {
        ivEffect.setSuppMatrix(lastMatrix);
    }

    /**
     * Re-renders only the level step from smallRotatedBitmap, as mode and rotation are unchanged
     * when the level changes.
     */
    private void applyEffect() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                cacheLastScale();
                ((BaseActivity) getActivity())
                        .showProgressDialog(getString(R.string.applying));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                effectBitmap = getEffectBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ((BaseActivity) getActivity()).dismissProgressDialog();
                ivEffect.setImageBitmap(effectBitmap);
                applyCache();
            }
        }.execute();
    }

    /**
     * Re-runs the whole pipeline for the current mode. The level resets to 3 first, and the mode
     * bitmap is reused from cacheModeBitmaps or computed from originalBitmap and stored. Rotation
     * and level are applied after that. changeMode only controls the progress dialog.
     */
    private void applyMode(final boolean changeMode) {
        level = LEVEL_3;
        updateLevelView();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                cacheLastScale();
                if (changeMode) {
                    ((BaseActivity) getActivity())
                            .showProgressDialog(getString(R.string.applying));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // A cache hit skips processByMode; for example, switching magic, then gray, then
                // magic again processes magic only once.
                if (cacheModeBitmaps[mode] != null) {
                    appliedModeBitmap = cacheModeBitmaps[mode];
                } else {
                    appliedModeBitmap = DocumentProcessor.processByMode(originalBitmap, mode);
                    cacheModeBitmaps[mode] = appliedModeBitmap;
                }

                smallRotatedBitmap = getSmallRotatedBitmap();
                effectBitmap = getEffectBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ivEffect.setImageBitmap(effectBitmap);
                applyCache();
                if (changeMode) {
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                }
            }
        }.execute();
    }

    private void cacheLastScale() {
        ivEffect.getSuppMatrix(lastMatrix);
    }

    /**
     * Maps levels 1..5 to 0.25, 0.5, 1, 2 and 4, each step doubling the factor. Any other level
     * gives 1.0.
     */
    private float getContrastByLevel() {
        float value = 1.0f;
        switch (level) {
            case LEVEL_1:
                value = 0.25f;
                break;
            case LEVEL_2:
                value = 0.5f;
                break;
            case LEVEL_3:
                value = 1.0f;
                break;
            case LEVEL_4:
                value = 2.0f;
                break;
            case LEVEL_5:
                value = 4.0f;
                break;
        }
        return value;
    }

    /**
     * B/W levels 4 and 5 erode and levels 1 and 2 dilate. For example, level 5 erodes with size 3
     * and level 2 dilates with size 2.
     */
    private Bitmap dilateOrErode(Bitmap source) {
        return level > 3 ? DocumentProcessor.erodeImage(source, getDilateErodeByLevel()) : DocumentProcessor.dilateImage(source, getDilateErodeByLevel());
    }

    /**
     * Builds the preview from smallRotatedBitmap. In black-and-white, level 3 returns the rotated
     * bitmap unchanged after a 200 ms pause, and other levels go to dilateOrErode. Every other
     * mode goes through adjustContrast, with the same pause first when the factor is 1.0.
     */
    private Bitmap getEffectBitmap() {
        if (mode == MODE_BW) {
            if (level != LEVEL_3) {
                return dilateOrErode(smallRotatedBitmap);
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return smallRotatedBitmap;
            }
        }

        if (getContrastByLevel() == 1.0f) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return DocumentProcessor.adjustContrast(smallRotatedBitmap, getContrastByLevel());
    }

    /**
     * Rotates appliedModeBitmap by angle with ImageUtils.transformBitmap; for example, angle 270
     * turns it a quarter counterclockwise.
     */
    private Bitmap getSmallRotatedBitmap() {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return ImageUtils.transformBitmap(appliedModeBitmap, matrix);
    }

    /**
     * Kernel size for dilateOrErode. Distance from level 3 sets the size: 3 at levels 1 and 5, 2
     * at levels 2 and 4. Level 3 and unknown levels give -1, which getEffectBitmap and the save
     * path never pass on.
     */
    private int getDilateErodeByLevel() {
        int value = -1;
        switch (level) {
            case LEVEL_1:
                value = 3;
                break;
            case LEVEL_2:
                value = 2;
                break;
            case LEVEL_3:
                value = -1;
                break;
            case LEVEL_4:
                value = 2;
                break;
            case LEVEL_5:
                value = 3;
                break;
        }

        return value;
    }

    /**
     * Resets per-scan state before applyMode: rotation goes back to 0, the image is cleared and
     * the mode is reloaded from preferences, with original as the fallback.
     */
    private void initView() {
        angle = 0;
        ivEffect.setImageBitmap(null);
        mode = preferenceManager.getLastModeEffect(MODE_ORIGINAL);

        // The name row appears only when mItem is null or of type 0, the same cases in which
        // suggestName and the name dialog produce a name.
        if (mItem == null || mItem.getType() == 0){
            lnTop.setVisibility(View.VISIBLE);
        } else {
            lnTop.setVisibility(View.GONE);
        }

        updateModeView();
    }

    /**
     * Re-applies rotation and level to the cached appliedModeBitmap without reprocessing the mode.
     */
    private void rotate() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                cacheLastScale();

                ((BaseActivity) getActivity())
                        .showProgressDialog(getString(R.string.applying));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                smallRotatedBitmap = getSmallRotatedBitmap();
                effectBitmap = getEffectBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ivEffect.setImageBitmap(effectBitmap);
                applyCache();
                ((BaseActivity) getActivity()).dismissProgressDialog();
            }
        }.execute();
    }

    /**
     * Fills the name field off the UI thread. A dated default is passed through
     * mDataManager.uniqueName under parent 0 when there is no mItem, or under mItem's id for a
     * type 0 item. Any other item type yields an empty name.
     */
    private void suggestName(){
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... voids) {
                String suggest = getString(R.string.new_doc_body,
                        ImageUtils.formatTimestampWithPattern(System.currentTimeMillis(), "yyyy-MM-dd"));
                long parentId = 0;
                if (mItem != null){
                    if (mItem.getType() == 0){
                        parentId = mItem.id;
                    }else {
                        return "";
                    }
                }

                return mDataManager.uniqueName(parentId,  1, suggest);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    tvDocumentName.setText(s);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * The same mode is ignored, so a repeated tap neither reprocesses nor resets the level.
     */
    private void switchMode(int newMode) {
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        updateModeView();
        applyMode(true);
    }

    /**
     * Clears the background of all five level buttons, then marks the current level. setBackground
     * exists from API 16; older versions use setBackgroundDrawable.
     */
    private void updateLevelView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            actionLevel1.setBackground(null);
            actionLevel2.setBackground(null);
            actionLevel3.setBackground(null);
            actionLevel4.setBackground(null);
            actionLevel5.setBackground(null);
        } else {
            actionLevel1.setBackgroundDrawable(null);
            actionLevel2.setBackgroundDrawable(null);
            actionLevel3.setBackgroundDrawable(null);
            actionLevel4.setBackgroundDrawable(null);
            actionLevel5.setBackgroundDrawable(null);
        }
        View actionView = null;
        switch (level) {
            case LEVEL_1:
                actionView = actionLevel1;
                break;
            case LEVEL_2:
                actionView = actionLevel2;
                break;
            case LEVEL_3:
                actionView = actionLevel3;
                break;
            case LEVEL_4:
                actionView = actionLevel4;
                break;
            case LEVEL_5:
                actionView = actionLevel5;
                break;
        }
        if (actionView != null) {
            actionView.setBackgroundResource(R.drawable.ic_level_selected_bg);
        }
    }

    /**
     * Saves the mode as the last used one so the next scan opens in it, then shows only the
     * current mode's icon as selected.
     */
    private void updateModeView() {
        preferenceManager.setLastModeEffect(mode);
        magicView.setImageResource(R.drawable.magic_wand_deselect);
        originalView.setImageResource(R.drawable.original_deselect);
        grayscaleView.setImageResource(R.drawable.grayscale_deselect);
        bwView.setImageResource(R.drawable.bw_deselect);
        switch (mode) {
            case MODE_MAGIC:
                magicView.setImageResource(R.drawable.magic_wand);
                break;
            case MODE_ORIGINAL:
                originalView.setImageResource(R.drawable.original);
                break;
            case MODE_GRAY:
                grayscaleView.setImageResource(R.drawable.grayscale);
                break;
            case MODE_BW:
                bwView.setImageResource(R.drawable.bw);
                break;
        }
    }

    /**
     * Routes each click registered in onCreateView.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.magicView:
                switchMode(MODE_MAGIC);
                break;
            case R.id.originalView:
                switchMode(MODE_ORIGINAL);
                break;
            case R.id.grayscaleView:
                switchMode(MODE_GRAY);
                break;
            case R.id.bwView:
                switchMode(MODE_BW);
                break;
            // Adding 270 mod 360 is a quarter turn left; for example, 0 becomes 270, and a right
            // turn then adds 90, bringing 270 back to 0.
            case R.id.ivRotateLeft:
                angle += 270;
                angle %= 360;
                rotate();
                break;
            case R.id.ivRotateRight:
                angle += 90;
                angle %= 360;
                rotate();
                break;
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
            case R.id.ivCheck:
                // Read on the UI thread before the task starts, so the background work does not
                // touch the view.
                final String fileName = tvDocumentName.getText().toString().trim();
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // One timestamp serves as the file name prefix and as both dates of the
                        // new items.
                        long currentTime = System.currentTimeMillis();
                        String prefix = ImageUtils.formatTimestamp(currentTime);

                        Matrix matrix = new Matrix();
                        matrix.postRotate(angle);
                        // Rebuilt from appliedModeBitmap with the current angle rather than
                        // reusing effectBitmap.
                        Bitmap resultBitmap = ImageUtils.transformBitmap(appliedModeBitmap, matrix);
                        // The level is applied as getEffectBitmap applies it to the preview.
                        if (mode == MODE_BW && level != LEVEL_3) {
                            resultBitmap = dilateOrErode(resultBitmap);
                        } else {
                            resultBitmap = DocumentProcessor.adjustContrast(resultBitmap, getContrastByLevel());
                        }

                        // The same stored path becomes the image of the page and, when one is
                        // created, of its new document.
                        String internalPath = ImageUtils.saveBitmapToInternal(prefix, resultBitmap);

                        // insert into db
                        ScanItem item = new ScanItem(2);

                        long parentId ;
                        // A type 1 mItem receives the page directly. Otherwise a new type 1 item
                        // named fileName with one child is inserted, under mItem when there is
                        // one, and the id returned by insert becomes the page's parent.
                        if (mItem == null || mItem.getType() != 1){
                            // create a new document holding this page
                            ScanItem document = new ScanItem(1);
                            if (mItem != null){
                                document.parentId = mItem.id;
                            }
                            document.childCount = 1;
                            document.dateCreated = document.dateModified = currentTime;
                            document.imageUri = internalPath;
                            document.name = fileName;

                            parentId = mDataManager.insert(document);
                        }else {
                            parentId = mItem.id;
                        }

                        item.parentId = parentId;
                        item.dateCreated = item.dateModified = currentTime;
                        item.imageUri = internalPath;
                        mDataManager.insert(item);

                        ImageUtils.clearCameraCache();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        // Uses the fragment's own dialog from onPreExecute, not the activity's.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (success) {
                            Toast.makeText(getContext(),
                                    getString(R.string.save_success), Toast.LENGTH_SHORT)
                                    .show();
                            // RESULT_OK tells the caller a page was saved before the activity
                            // closes.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            Toast.makeText(getContext(),
                                    getString(R.string.save_error), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // A dialog still showing from an earlier save is kept rather than stacked.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            return;
                        }
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }.execute();
                break;
            // Level taps highlight the button, then re-render only the level step.
            case R.id.actionLevel1:
                level = LEVEL_1;
                updateLevelView();
                applyEffect();
                break;
            case R.id.actionLevel2:
                level = LEVEL_2;
                updateLevelView();
                applyEffect();
                break;
            case R.id.actionLevel3:
                level = LEVEL_3;
                updateLevelView();
                applyEffect();
                break;
            case R.id.actionLevel4:
                level = LEVEL_4;
                updateLevelView();
                applyEffect();
                break;
            case R.id.actionLevel5:
                level = LEVEL_5;
                updateLevelView();
                applyEffect();
                break;
            case R.id.tvDocumentName:
                // Prevents a second dialog while one is open.
                if (mNameDialog != null && mNameDialog.isShowing()){
                    return;
                }
                long parent = 0;
                // Same parent rule as suggestName: renaming is offered only with no item or a type
                // 0 item.
                if (mItem != null){
                    if (mItem.getType() == 0) {
                        parent = mItem.id;
                    }else {
                        return;
                    }
                }

                mNameDialog = new EnterNameDialog(getContext());
                // The dialog is prefilled with the current name and checks it under the same
                // parent and type 1.
                mNameDialog.setInfo(parent,  1, tvDocumentName.getText().toString());
                mNameDialog.setOnNameSetSuccess(new EnterNameDialog.OnNameSetSuccess() {
                    @Override
                    public void onNameSet(String name) {
                        tvDocumentName.setText(name);
                    }
                });
                mNameDialog.show();
                break;
        }
    }

    /**
     * Binds views and listeners only; no image work runs until startEffect.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_effect, null);

        mDataManager = ItemStore.getInstance();

        lnTop = rootView.findViewById(R.id.lnTop);

        tvDocumentName = rootView.findViewById(R.id.tvDocumentName);
        tvDocumentName.setText("");
        tvDocumentName.setOnClickListener(this);

        ivEffect = rootView.findViewById(R.id.ivEffect);
        // Allows zooming the preview up to 20 times.
        ivEffect.setMaximumScale(20);
        magicView = rootView.findViewById(R.id.magicView);
        originalView = rootView.findViewById(R.id.originalView);
        grayscaleView = rootView.findViewById(R.id.grayscaleView);
        bwView = rootView.findViewById(R.id.bwView);

        ivBack = rootView.findViewById(R.id.ivBack);
        ivRotateLeft = rootView.findViewById(R.id.ivRotateLeft);
        ivRotateRight = rootView.findViewById(R.id.ivRotateRight);
        ivCheck = rootView.findViewById(R.id.ivCheck);

        actionLevel1 = rootView.findViewById(R.id.actionLevel1);
        actionLevel2 = rootView.findViewById(R.id.actionLevel2);
        actionLevel3 = rootView.findViewById(R.id.actionLevel3);
        actionLevel4 = rootView.findViewById(R.id.actionLevel4);
        actionLevel5 = rootView.findViewById(R.id.actionLevel5);

        ivBack.setOnClickListener(this);
        ivRotateLeft.setOnClickListener(this);
        ivRotateRight.setOnClickListener(this);
        ivCheck.setOnClickListener(this);
        magicView.setOnClickListener(this);
        originalView.setOnClickListener(this);
        grayscaleView.setOnClickListener(this);
        bwView.setOnClickListener(this);
        actionLevel1.setOnClickListener(this);
        actionLevel2.setOnClickListener(this);
        actionLevel3.setOnClickListener(this);
        actionLevel4.setOnClickListener(this);
        actionLevel5.setOnClickListener(this);

        // initView reads preferenceManager, so startEffect must come after this method.
        preferenceManager = AppPreferences.getInstance();

        return rootView;
    }

    /**
     * Entry point from the host activity. It stores the item, suggests a name when the field is
     * empty and resets state. It then clears every cached mode result, since those belong to the
     * previous bitmap, and renders with a progress dialog.
     */
    public void startEffect(ScanItem item, Bitmap bitmap) {
        mItem = item;
        // The name is made unique among the new document's siblings, so it waits for mItem. A
        // name already there for this scan, after going back to crop, stays.
        if (tvDocumentName.getText().length() == 0) {
            suggestName();
        }
        this.originalBitmap = bitmap;
        initView();
        for (int i = 0; i < cacheModeBitmaps.length; i++) {
            cacheModeBitmaps[i] = null;
        }
        applyMode(true);
    }
}
