/*
 * Lets the user choose where a set of scanned items goes: with target type 1 it browses folders
 * and moves or copies the items into the folder being shown, otherwise it lists documents and
 * tapping one starts the transfer into it. The intent supplies the source parent, the items, the
 * action (0 moves, any other value copies) and the target type. reloadData loads a folder's
 * subfolders and documents on a background task and sets mTargetItem to that folder. moveToTarget
 * then writes the changes through ItemStore, adjusts child counts and returns the target in the
 * result intent. Back navigation climbs to the parent folder until the root, id 0, is reached.
 */
package com.dravatro.kingscanner.ui.main;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ItemStore;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.util.Logger;
import com.dravatro.kingscanner.ui.BaseActivity;
import com.dravatro.kingscanner.ui.adapter.ItemAdapter;
import com.dravatro.kingscanner.ui.dialog.EnterNameDialog;
import com.dravatro.kingscanner.ui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives item taps from both adapters; the selection callbacks have no use here and are left
 * empty.
 */
public class TargetActivity extends BaseActivity implements ItemAdapter.OnActionListener {

    /**
     * 1 means the items go into a folder; any other value means they go into a document.
     */
    private int targetType;
    private ScanItem sourceParent;
    /**
     * 0 moves the items and other values copy them; the value is 1 when the extra is absent.
     */
    private int actionTarget;
    /**
     * Parent id of the first source item, used after a move to lower the source parent's child
     * count; the code treats every item as sharing it.
     */
    private long sourceParentId;
    private List<ScanItem> sourceItems;

    private ItemAdapter mDocAdapter;
    private ItemAdapter mFolderAdapter;
    private ItemStore mDataManager;
    private AppPreferences preferenceManager;
    /**
     * The unfiltered documents of the shown folder; search filters from this list, so clearing the
     * query restores the full set.
     */
    private List<ScanItem> docs;
    private List<ScanItem> folders;
    /**
     * Set by reloadData to the shown folder and by onItemClick to the tapped item, and used as the
     * destination by moveToTarget.
     */
    private ScanItem mTargetItem;
    private ProgressDialog progressDialog;
    private EnterNameDialog mNameDialog;

    private TextView tvCancel;
    private TextView tvMoveHere;
    private TextView tvSelectTargetDoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);

        sourceParent = (ScanItem) getIntent().getSerializableExtra("extra_parent_item");
        sourceItems = (List<ScanItem>) getIntent().getSerializableExtra("extra_source_items");
        actionTarget = getIntent().getIntExtra("extra_target_action", 1);
        targetType = getIntent().getIntExtra("extra_target_type", 1);

        // At least one source item is required; an empty list throws here.
        sourceParentId = sourceItems.get(0).parentId;

        mDataManager = ItemStore.getInstance();
        preferenceManager = AppPreferences.getInstance();
        mFolderAdapter = new ItemAdapter(this);
        mFolderAdapter.setTargetType(targetType);
        mFolderAdapter.setOnActionListener(this);
        mDocAdapter = new ItemAdapter(this);
        mDocAdapter.setTargetType(targetType);
        mDocAdapter.setOnActionListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvCancel = findViewById(R.id.tvCancel);
        tvMoveHere = findViewById(R.id.tvMoveHere);
        tvSelectTargetDoc = findViewById(R.id.tvSelectTargetDoc);
        // Folder targets get Cancel and a move or paste button whose text includes the item count;
        // document targets show a prompt to pick a document instead.
        if (targetType == 1) {
            tvCancel.setVisibility(View.VISIBLE);
            tvMoveHere.setVisibility(View.VISIBLE);
            tvSelectTargetDoc.setVisibility(View.GONE);
            if (actionTarget == 1)
                tvMoveHere.setText(getString(R.string.paste_here_body, sourceItems.size()));
            else
                tvMoveHere.setText(getString(R.string.move_here_body, sourceItems.size()));
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            tvMoveHere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToTarget();
                }
            });
        } else {
            tvCancel.setVisibility(View.GONE);
            tvMoveHere.setVisibility(View.GONE);
            tvSelectTargetDoc.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerViewFolder = findViewById(R.id.recyclerViewFolder);
        RecyclerView recyclerViewDoc = findViewById(R.id.recyclerViewDoc);
        recyclerViewFolder.setNestedScrollingEnabled(false);
        recyclerViewDoc.setNestedScrollingEnabled(false);

        // Both lists follow the same grid or list choice; in grid mode the span count comes from
        // ImageUtils.computeSpan applied to the thumbnail width.
        boolean useGrid = preferenceManager.isViewByGridMode();
        if (useGrid) {
            float itemWidth = getResources().getDimension(R.dimen.thumb_width);
            recyclerViewFolder.setLayoutManager(new GridLayoutManager(this, ImageUtils.computeSpan(itemWidth)));
            recyclerViewDoc.setLayoutManager(new GridLayoutManager(this, ImageUtils.computeSpan(itemWidth)));
        } else {
            recyclerViewFolder.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewDoc.setLayoutManager(new LinearLayoutManager(this));
        }

        recyclerViewFolder.setAdapter(mFolderAdapter);
        recyclerViewDoc.setAdapter(mDocAdapter);

        mFolderAdapter.setViewByGridMode(useGrid);
        mDocAdapter.setViewByGridMode(useGrid);

        // In folder mode the source items are passed to the folder list as disabled; in document
        // mode the source parent is passed to the document list instead.
        if (targetType == 1)
            mFolderAdapter.setDisabledItems(sourceItems);
        else
            mDocAdapter.setDisabledItems(Arrays.asList(sourceParent));

        // Browsing starts at the root, id 0.
        reloadData(0L);
    }

    @Override
    public void onBackPressed() {
        // At the root, or before anything is loaded, back leaves the screen; elsewhere it shows
        // the parent folder.
        if (mTargetItem == null || mTargetItem.id == 0L)
            super.onBackPressed();
        else
            reloadData(mTargetItem.parentId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.target_folder_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.debug("onQueryTextChange " + newText);
                // Shows the shown folder's documents whose names contain the text, ignoring case.
                // Empty text shows them all again.
                List<ScanItem> shown = new ArrayList<>();
                for (ScanItem doc : docs) {
                    // For example, "inv" matches a document named "Invoice"; text that is only
                    // spaces counts as empty.
                    if (TextUtils.isEmpty(newText.trim()) || doc.name.toLowerCase().contains(newText.toLowerCase())) {
                        shown.add(doc);
                    }
                }
                mDocAdapter.setData(shown);
                return false;
            }
        });

        MenuItem newFolderItem = menu.findItem(R.id.action_new_folder);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // New folder is offered only when picking a folder, and search only when picking a
        // document.
        newFolderItem.setVisible(targetType == 1);
        searchItem.setVisible(targetType != 1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(ScanItem item) {
        // Stored first so that moveToTarget or reloadData sees the tapped item.
        mTargetItem = item;
        // A document is a final target; a folder is opened
        if (mTargetItem.getType() == 1)
            moveToTarget();
        else
            reloadData(mTargetItem.id);
    }

    @Override
    public void onSelectableChanged(boolean selectable) {

    }

    @Override
    public void onSelectedListChanged() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_new_folder:
                // Only one name dialog is open at a time.
                if (mNameDialog == null || !mNameDialog.isShowing()) {
                    mNameDialog = new EnterNameDialog(this);
                    // The new folder goes under the shown folder, or under the root when nothing
                    // has been loaded yet.
                    mNameDialog.setInfo(mTargetItem == null ? 0L : mTargetItem.id, 0, "");
                    mNameDialog.setTitle(getString(R.string.folder_name));
                    mNameDialog.setOnNameSetSuccess(new EnterNameDialog.OnNameSetSuccess() {
                        @Override
                        public void onNameSet(final String newName) {

                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    // A type 0 item under the shown folder whose creation and
                                    // modification times start out equal.
                                    ScanItem newItem = new ScanItem(0);
                                    if (mTargetItem != null)
                                        newItem.parentId = mTargetItem.id;
                                    newItem.name = newName;
                                    newItem.dateCreated = System.currentTimeMillis();
                                    newItem.dateModified = newItem.dateCreated;
                                    // The insert runs off the UI thread; onPostExecute then
                                    // reloads the folder so the new entry appears.
                                    mDataManager.insert(newItem);
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    dismissProgressDialog();
                                    if (result)
                                        reloadData(mTargetItem.id);
                                    else {
                                        Toast.makeText(TargetActivity.this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    // The progress dialog covers the insert until onPostExecute
                                    // dismisses it.
                                    showProgressDialog(null);
                                }
                            }.execute();
                        }
                    });
                    mNameDialog.show();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void moveToTarget() {
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                // Moving into the folder the items already are in changes nothing
                if (actionTarget == 0 && mTargetItem.id == sourceItems.get(0).parentId)
                    return true;

                // Counts only moved items; copies leave it at 0, so the child count updates below
                // take effect only for moves.
                int numberItems = 0;

                for (int i = 0; i < sourceItems.size(); ++i) {
                    ScanItem item = sourceItems.get(i);
                    item.parentId = mTargetItem.id;
                    // Each item is renamed as needed to be unique among the target's children of
                    // its type before it is saved or copied.
                    item.name = mDataManager.uniqueName(mTargetItem.id, item.getType(), item.name);
                    if (actionTarget == 0){
                        // Moved items are appended after the target's existing children. For
                        // example, with positions up to 3, two items get positions 4 and 5.
                        item.itemPosition = mDataManager.nextPosition(item.getType(), mTargetItem.id);
                        if (!mDataManager.update(item))
                            return false;
                        numberItems++;
                    }
                    else {
                        // Copies go through moveItem with the target id; the loop stops at the
                        // first failure, and items handled before it stay written.
                        if (!mDataManager.moveItem(mTargetItem.id, item))
                            return false;
                    }
                    // Progress is 1-based, so it reports 3 after the third of five items.
                    publishProgress(i + 1);
                }

                // The target's child count grows by the number of moved items; its modified time
                // is updated only when the target is not type 0.
                if (numberItems > 0 && mTargetItem != null) {
                    mTargetItem.childCount += numberItems;
                    if (mTargetItem.getType() != 0)
                        mTargetItem.dateModified = System.currentTimeMillis();
                    if (!mDataManager.update(mTargetItem))
                        return false;
                }

                // Update the source parent; an emptied document is deleted
                if (actionTarget == 0){
                    // The source parent is read as type 0 for folder targets and as type 1 for
                    // document targets; for example, moving all 4 pages out of a 4-page document
                    // brings its count to 0 and deletes it.
                    if (targetType == 1) {
                        ScanItem folder = mDataManager.get(0, sourceParentId);
                        folder.childCount -= numberItems;
                        mDataManager.update(folder);
                    } else {
                        ScanItem document = mDataManager.get(1, sourceParentId);
                        document.childCount -= numberItems;
                        if (document.childCount <= 0)
                            mDataManager.delete(document, false);
                        else
                            mDataManager.update(document);
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // On success the chosen target is returned to the caller with RESULT_OK.
                if (aBoolean) {
                    showToast(actionTarget == 0 ? getString(R.string.move_success) : getString(R.string.copy_success));
                    Intent data = new Intent();
                    data.putExtra("extra_target_item", mTargetItem);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                else
                    showToast(actionTarget == 0 ? getString(R.string.move_error) : getString(R.string.copy_error));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A dialog that is already showing is reused rather than stacked.
                if (progressDialog != null && progressDialog.isShowing())
                    return;
                progressDialog = new ProgressDialog(TargetActivity.this);
                // It cannot be cancelled, so the user cannot dismiss it partway through the
                // transfer.
                progressDialog.setCancelable(false);
                if (actionTarget == 0)
                    progressDialog.setDescription(getString(R.string.moving_body, 0, sourceItems.size()));
                else
                    progressDialog.setDescription(getString(R.string.copying_body, 0, sourceItems.size()));
                progressDialog.show();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // The count of items processed, shown against the total, for example "2 of 5".
                int position = values[0];
                if (progressDialog != null && progressDialog.isShowing()) {
                    if (actionTarget == 0)
                        progressDialog.setDescription(getString(R.string.moving_body, position, sourceItems.size()));
                    else
                        progressDialog.setDescription(getString(R.string.copying_body, position, sourceItems.size()));
                }
            }
        }.execute();
    }

    /**
     * Loads the folder with the given id and its folder and document children in the saved sort
     * order on a background task, then applies the results on the UI thread.
     */
    public void reloadData(final long id) {

        // The sort order is read once on the calling thread before the task starts.
        final String sortBy = preferenceManager.getSortBy();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The loaded folder replaces mTargetItem, so after navigating, the folder being
                // shown is the destination for the move button.
                mTargetItem = mDataManager.get(0, id);
                folders = mDataManager.listChildren(id, 0, sortBy);
                docs = mDataManager.listChildren(id, 1, sortBy);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updateTitle();
                // A move into the folder the items came from is disabled; a copy there stays
                // allowed.
                if (actionTarget == 0 && mTargetItem.id == sourceItems.get(0).parentId){
                    tvMoveHere.setEnabled(false);
                }
                else
                    tvMoveHere.setEnabled(true);
                mFolderAdapter.setData(folders);
                mDocAdapter.setData(docs);
            }
        }.execute();
    }

    private void updateTitle() {
        // The root folder, or no item at all, shows the app name as the title.
        if (mTargetItem == null || (mTargetItem.getType() == 0 && mTargetItem.id == 0L))
            getSupportActionBar().setTitle(getString(R.string.app_name));
        else
            getSupportActionBar().setTitle(mTargetItem.name);
    }
}
