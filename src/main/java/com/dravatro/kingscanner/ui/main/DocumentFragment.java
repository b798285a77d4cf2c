/*
 * Shows the pages of one document in a grid and lets the user select, open or drag-reorder them.
 * loadDocumentPages re-reads the document and its pages from ItemStore on a background thread,
 * then hands the list to PageAdapter. The adapter's callbacks come back through the
 * OnActionListener methods, which refresh MainActivity's actions and call actionTakeImageIn or
 * actionTakeImageOut. Reordering is a mode: setReorderEnable turns on long-press drag, onMove
 * reshuffles the adapter's list in memory, and reorder() writes the new positions to the store and
 * leaves the mode. Several methods cast getActivity() to MainActivity, so the host must be one.
 */
package com.dravatro.kingscanner.ui.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ItemStore;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.ui.BaseActivity;
import com.dravatro.kingscanner.ui.adapter.PageAdapter;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentFragment extends BaseMainFragment implements PageAdapter.OnActionListener {

    private RecyclerView recyclerView;
    private PageAdapter mPageAdapter;

    private List<ScanItem> mPages;

    private ScanItem mItem;

    /**
     * Handles dragging in the page grid: drags may go in all four directions, and both long-press
     * drag and swipe follow reorderEnabled.
     */
    private ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Swapping one step at a time shifts every page between the two positions by one,
            // rather than exchanging only the ends. Example: a drag from 1 to 3 swaps (1,2) then
            // (2,3), so A,B,C,D becomes A,C,D,B.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mPageAdapter.getData(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mPageAdapter.getData(), i, i - 1);
                }
            }

            // This only changes the in-memory list and the display; nothing reaches the store
            // until reorder() runs.
            mPageAdapter.notifyItemMoved(fromPosition, toPosition);
            mPageAdapter.notifyItemUpdated();

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return reorderEnabled;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return reorderEnabled;
        }
    };
    /**
     * Field initializers run in textual order, so itemTouchCallback already exists here; the
     * helper is attached to the grid in onCreateView.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
    private ItemStore mDataManager;
    private boolean reorderEnabled = false;

    public void setReorderEnable(boolean enable) {
        reorderEnabled = enable;
        mPageAdapter.setReorderEnable(reorderEnabled);
    }

    @Override
    public boolean executeTaskOnBackPressed() {
        // Back first leaves reorder mode without writing the dragged order to the store. Returning
        // true marks the press as handled; false leaves it to the caller.
        if (reorderEnabled) {
            reorderEnabled = false;
            mPageAdapter.setReorderEnable(false);
            MainActivity activity = (MainActivity) getActivity();
            activity.updateAction();
            activity.actionTakeImageIn();
            return true;
        }
        return false;
    }

    @Override
    public ScanItem getCurrentItem() {
        return mItem;
    }

    @Override
    public List<ScanItem> getSelectedList() {
        return mPageAdapter.getSelectedList();
    }

    @Override
    public boolean isSelectable() {
        return mPageAdapter.getSelectable();
    }


    @Override
    public boolean isAllSelected() {
        List<ScanItem> selectedList = getSelectedList();
        // Null lists count as zero, so with no pages loaded and an empty or null selection this
        // reports true.
        return (selectedList == null ? 0 : selectedList.size()) == (mPages == null ? 0 : mPages.size());
    }


    public boolean isReorderEnabled() {
        return reorderEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_document, null);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        float itemWidth = getResources().getDimension(R.dimen.page_item_width);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), ImageUtils.computeSpan(itemWidth)));
        mPageAdapter = new PageAdapter(getContext());
        mPageAdapter.setOnActionListener(this);
        recyclerView.setAdapter(mPageAdapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        mDataManager = ItemStore.getInstance();
        // While mItem is null, as it is until loadTargetData supplies a document, this returns
        // without loading; when the view is recreated, it reloads the current document.
        reloadData();
        return view;
    }

    public void loadDocumentPages(ScanItem document, final boolean animation) {
        this.mItem = document;
        // A null document clears mItem and stops here, leaving the title and the grid untouched.
        if (mItem == null) return;
        updateTitle();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                mItem = mDataManager.get(mItem.getType(), mItem.id);
                // pages of the document, ordered by their position
                mPages = mDataManager.listChildren(mItem.id, 2, "item_position");
                return true;
            }

            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                mPageAdapter.setHasLoadAnimation(animation);
                mPageAdapter.setSelectable(false);
                mPageAdapter.setData(mPages);
            }
        }.execute();
    }

    @Override
    public void updateTitle() {
        MainActivity activity = (MainActivity) getActivity();
        if (mItem == null) {
            activity.getSupportActionBar().setTitle(getString(R.string.app_name));
        } else {
            activity.getSupportActionBar().setTitle(mItem.name);
        }

    }

    @Override
    public void selectAll() {
        mPageAdapter.selectAll();
    }

    @Override
    public void deselectAll() {
        mPageAdapter.deselectAll();
    }

    @Override
    public void setSelectable(boolean selectable) {
        mPageAdapter.setSelectable(selectable);
        ((MainActivity) getActivity()).updateAction();
    }

    @Override
    public void reloadData() {
        loadDocumentPages(mItem, false);
    }

    @Override
    public void loadTargetData(ScanItem item) {
        loadDocumentPages(item, false);
    }

    @Override
    public void onItemClick(int position) {
        // Opens the viewer at the tapped page, passing the parent document and every page's image
        // URI in the adapter's current order, which includes any drag order not yet saved.
        Intent previewIntent = new Intent(getContext(), ViewPhotoActivity.class);
        // If a ViewPhotoActivity already exists in the task, CLEAR_TOP closes the activities above
        // it rather than stacking another copy on top.
        previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        previewIntent.putExtra("extra_target_position", position);
        previewIntent.putExtra("extra_parent_item", mItem);
        ArrayList<String> imageUriList = new ArrayList<>();
        for (ScanItem item : mPageAdapter.getData()) {
            imageUriList.add(item.imageUri);
        }
        previewIntent.putExtra("extra_image_uri_list", imageUriList);
        startActivity(previewIntent);
    }

    @Override
    public void onSelectableChanged(boolean selectable) {
        MainActivity activity = (MainActivity) getActivity();
        activity.updateAction();
        mPageAdapter.setSelectable(selectable);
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

    public void reorder() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Positions are written 1-based in the current list order; for example, pages
                // C,A,B get 1,2,3. The first failed update stops the loop and reports failure, and
                // the pages before it stay updated.
                List<ScanItem> pageList = mPageAdapter.getData();
                int index = 0;
                for (ScanItem page : pageList) {
                    page.itemPosition = ++index;
                    if (!mDataManager.update(page)) {
                        return false;
                    }
                }
                // The document takes the new first page's image URI, or an empty string when it
                // has no pages, and its modified time is set to now.
                mItem.imageUri = pageList.isEmpty() ? "" : pageList.get(0).imageUri;
                mItem.dateModified = System.currentTimeMillis();
                return mDataManager.update(mItem);
            }

            @Override
            protected void onPreExecute() {
                // Shows a progress dialog while the writes run; onPostExecute dismisses it.
                super.onPreExecute();
                ((BaseActivity) getActivity()).showProgressDialog(getString(R.string.applying));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                MainActivity activity = (MainActivity) getActivity();
                activity.dismissProgressDialog();
                activity.showToast(success ? getString(R.string.reorder_sucess) : getString(R.string.error_while_reorder));
                // Reorder mode ends whether or not the save succeeded.
                reorderEnabled = false;
                mPageAdapter.setReorderEnable(false);
                activity.updateAction();
                activity.actionTakeImageIn();
            }
        }.execute();
    }
}
