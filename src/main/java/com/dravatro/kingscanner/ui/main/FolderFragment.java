/*
 * Browses the folder tree, with one list for the current item's child folders and another for its
 * documents, each backed by its own ItemAdapter. reloadData(type, id) reads the item, its children
 * and a search pool from ItemStore on a background thread, then resets both adapters. Tapping a
 * folder descends by reloading with that folder, tapping a document hands it to
 * MainActivity.swipeToDocument, and Back climbs to the parent. Selection calls go to both
 * adapters, and their selections are combined. The item with type 0 and id 0 is treated as the
 * root.
 */
package com.dravatro.kingscanner.ui.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ItemStore;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.ui.adapter.ItemAdapter;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FolderFragment extends BaseMainFragment implements ItemAdapter.OnActionListener {

    private RecyclerView recyclerViewDoc;
    private RecyclerView recyclerViewFolder;

    private ItemAdapter mDocAdapter;
    private ItemAdapter mFolderAdapter;

    private List<ScanItem> mDocuments;
    private List<ScanItem> mFolders;
    private List<ScanItem> allDocs = new ArrayList<>();

    private ScanItem mItem;

    private AppPreferences preferenceManager;
    private ItemStore mDataManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_root_folder, null);
        // When ImageUtils.hasStoredKey() returns true, the ad view is hidden and no ad is
        // requested; otherwise it is set visible in onAdLoaded once an ad arrives.
        final NativeExpressAdView adView = view.findViewById(R.id.adView);

        if (ImageUtils.hasStoredKey()) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest request = new AdRequest.Builder()
                    .build();
            adView.loadAd(request);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

        recyclerViewFolder = view.findViewById(R.id.recyclerViewFolder);
        recyclerViewDoc = view.findViewById(R.id.recyclerViewDoc);
        recyclerViewFolder.setNestedScrollingEnabled(false);
        recyclerViewDoc.setNestedScrollingEnabled(false);
        mDataManager = ItemStore.getInstance();
        mDocAdapter = new ItemAdapter(getContext());
        mDocAdapter.setOnActionListener(this);
        preferenceManager = AppPreferences.getInstance();
        mFolderAdapter = new ItemAdapter(getContext());
        mFolderAdapter.setOnActionListener(this);
        recyclerViewFolder.setAdapter(mFolderAdapter);
        recyclerViewDoc.setAdapter(mDocAdapter);
        // On first creation mItem is null, so this loads type 0, id 0, the root.
        reloadData();
        return view;
    }

    public int getFolderCount() {
        if (mFolders == null) return 0;
        return mFolders.size();
    }

    /**
     * Switches both lists between a grid, whose column count ImageUtils.computeSpan derives from
     * the thumbnail width, and a single-column list, and tells each adapter which layout it is in.
     * Call it only after onCreateView.
     */
    public void updateViewMode(boolean isGridMode) {
        if (isGridMode) {
            float itemWidth = getResources().getDimension(R.dimen.thumb_width);
            recyclerViewFolder.setLayoutManager(new GridLayoutManager(getContext(), ImageUtils.computeSpan(itemWidth)));
            recyclerViewDoc.setLayoutManager(new GridLayoutManager(getContext(), ImageUtils.computeSpan(itemWidth)));
        } else {
            recyclerViewFolder.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewDoc.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        mFolderAdapter.setViewByGridMode(isGridMode);
        mDocAdapter.setViewByGridMode(isGridMode);
    }

    @Override
    public ScanItem getCurrentItem() {
        return mItem;
    }

    @Override
    public void updateTitle() {
        MainActivity activity = (MainActivity) getActivity();
        // The root (type 0, id 0) shows the app name instead of its stored name.
        if (mItem == null || (mItem.getType() == 0 && mItem.id == 0)) {
            activity.getSupportActionBar().setTitle(getString(R.string.app_name));
        } else {
            activity.getSupportActionBar().setTitle(mItem.name);
        }

    }

    @Override
    public boolean executeTaskOnBackPressed() {
        // Back returns false at the root or when nothing is loaded, leaving the press to the
        // caller. Otherwise it reloads the parent, which is always read as type 0; mItem changes
        // only when that background load runs.
        if (mItem == null) return false;
        // already at the root folder
        if (mItem.id == 0 && mItem.getType() == 0) {
            return false;
        }
        Logger.debug("item.id " + mItem.id);
        Logger.debug("item.parentId " + mItem.parentId);
        reloadData(0, mItem.parentId);
        return true;
    }

    @Override
    public List<ScanItem> getSelectedList() {
        // A fresh list is built on each call, with folders first and then documents.
        List<ScanItem> selectedList = new ArrayList<>();
        selectedList.addAll(mFolderAdapter.getSelectedList());
        selectedList.addAll(mDocAdapter.getSelectedList());
        return selectedList;
    }

    @Override
    public boolean isSelectable() {
        return mDocAdapter.getSelectable() || mFolderAdapter.getSelectable();
    }

    @Override
    public boolean isAllSelected() {
        List<ScanItem> selectedList = getSelectedList();
        // This is true when the selection count equals folders plus documents, with null lists
        // counted as zero. Example: 2 folders and 3 documents need 5 selected.
        return (selectedList == null ? 0 : selectedList.size()) == ((mFolders == null ? 0 : mFolders.size()) + (mDocuments == null ? 0 : mDocuments.size()));
    }

    @Override
    public void selectAll() {
        mFolderAdapter.selectAll();
        mDocAdapter.selectAll();
    }

    @Override
    public void deselectAll() {
        mFolderAdapter.deselectAll();
        mDocAdapter.deselectAll();
    }

    @Override
    public void setSelectable(boolean selectable) {
        mFolderAdapter.setSelectable(selectable);
        mDocAdapter.setSelectable(selectable);

        ((MainActivity) getActivity()).updateAction();

    }

    public void reloadData() {
        // With no current item this falls back to type 0, id 0, the root.
        int type = mItem == null ? 0 : mItem.getType();
        long id = mItem == null ? 0 : mItem.id;
        reloadData(type, id);
    }

    public void reloadData(final int type, final long id) {
        // The sort order is read once on the calling thread and used for both child queries.
        final String sortBy = preferenceManager.getSortBy();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // mItem, mFolders, mDocuments and allDocs are replaced on the background thread
                // and read back in onPostExecute.
                mItem = mDataManager.get(type, id);
                // only folders (type 0) contain sub-folders
                if (type == 0) {
                    mFolders = mDataManager.listChildren(id, 0, sortBy);
                } else {
                    mFolders = null;
                }
                mDocuments = mDataManager.listChildren(id, 1, sortBy);
                // allDocs is the pool that querySearch filters, and it is refreshed on every
                // reload.
                allDocs = mDataManager.getDescendants(0);
                return null;
            }

            protected void onPostExecute(Void success) {
                super.onPostExecute(success);
                // The activity may have closed while the lists loaded.
                if (getActivity() == null) {
                    return;
                }
                updateTitle();
                mFolderAdapter.setSelectable(false);
                mDocAdapter.setSelectable(false);
                mFolderAdapter.setData(mFolders);
                mDocAdapter.setData(mDocuments);
            }
        }.execute();
    }

    @Override
    public void loadTargetData(ScanItem item) {
        reloadData(item.getType(), item.id);
    }

    @Override
    public void onItemClick(ScanItem item) {

        // Type 1 items open in the document view, and any other type is treated as a folder to
        // descend into. Nothing happens unless the host is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            if (item.getType() == 1) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.swipeToDocument(item);
            } else {
                // mItem is set at once, so it is current before the background reload replaces it
                // with the stored copy.
                mItem = item;
                reloadData(mItem.getType(), mItem.id);
            }
        }
    }

    @Override
    public void onSelectableChanged(boolean selectable) {
        MainActivity activity = (MainActivity) getActivity();
        activity.updateAction();
        mDocAdapter.setSelectable(selectable);
        mFolderAdapter.setSelectable(selectable);
        if (selectable) {
            activity.actionTakeImageOut();
        } else {
            activity.actionTakeImageIn();
        }
    }

    @Override
    public void onSelectedListChanged() {
        ((MainActivity) getActivity()).updateAction();
    }

    public void querySearch(String text) {
        // A null, empty or all-blank query restores the lists from the last reload.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            mDocAdapter.setData(mDocuments);
            mFolderAdapter.setData(mFolders);
        } else {
            // Matching is a case-insensitive substring test on names across allDocs, not just the
            // current folder, and the folder list is cleared. Example: the query "Tax" matches "my
            // taxes".
            List<ScanItem> docs = new ArrayList<>(), folders = new ArrayList<>();
            for (ScanItem item : allDocs) {
                if (item.name.toLowerCase().contains(text.toLowerCase())) {
                    docs.add(item);
                }
            }
            mDocAdapter.setData(docs);
            mFolderAdapter.setData(null);
        }

    }

    public boolean selectedListCanMerge() {
        // Merging needs no folders selected and at least two documents, so a single document or
        // any selected folder gives false.
        if (mFolderAdapter.getSelectedList() != null && !mFolderAdapter.getSelectedList().isEmpty()) return false;
        return mDocAdapter.getSelectedList().size() > 1;
    }
}
