/*
 * Shows ScanItem entries in a RecyclerView, where type 1 is a document and any other type is a
 * folder, using grid or list layouts depending on isViewByGridMode. A selection mode runs on
 * selectable and selectedList: a long click turns it on and selects the pressed item, and later
 * clicks toggle items. selectAll, deselectAll and setSelectable also change the selection. Changes
 * that affect only checkboxes or dimming go through notifyItemUpdated. It sends the ItemUpdate
 * payload so the three-argument onBindViewHolder redraws those parts without reloading text or
 * thumbnails. targetType and disabledItems decide which rows respond, and OnActionListener reports
 * clicks, mode changes and selection changes.
 */
package com.dravatro.kingscanner.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.util.ImageLoaderUtils;
import com.dravatro.kingscanner.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    /**
     * Each view type combines the item kind with the display mode, and onCreateViewHolder maps
     * each one to its own layout.
     */
    private static final int VIEW_GRID_FOLDER = 0;
    private static final int VIEW_GRID_DOC = 1;
    private static final int VIEW_LIST_FOLDER = 2;
    private static final int VIEW_LIST_DOC = 3;

    private Context mContext;

    private List<ScanItem> items;
    protected OnActionListener mOnActionListener;
    /**
     * setViewByGridMode only stores this value, so existing rows keep their layout until the
     * adapter is notified, for example through setData.
     */
    private boolean isViewByGridMode = true;
    private boolean selectable = false;
    /**
     * Selection membership is tested with contains and remove, which rely on ScanItem equality.
     */
    private List<ScanItem> selectedList = new ArrayList<>();
    private List<ScanItem> disabledItems;
    /**
     * Any value other than 0 turns on the disabled-row rule in onBindViewHolder and stops long
     * clicks from being bound.
     */
    private int targetType = 0;

    public ItemAdapter(Context context) {
        this.mContext = context;
        items = new ArrayList<>();
        disabledItems = new ArrayList<>();
    }

    /**
     * Sends the one shared ItemUpdate so every row takes the light refresh path; with no items
     * there is nothing to refresh.
     */
    private void notifyItemUpdated() {
        if (items.size() > 0) {
            notifyItemRangeChanged(0, items.size(), ItemUpdate.getInstance());
        }
    }

    public void deselectAll() {
        selectedList.clear();
        if (mOnActionListener != null) {
            mOnActionListener.onSelectedListChanged();
        }
        notifyItemUpdated();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ScanItem item = items.get(position);
        // Any type other than 1 is treated as a folder in both grid and list mode.
        if (item.getType() == 1) {
            if (isViewByGridMode) {
                return VIEW_GRID_DOC;
            } else {
                return VIEW_LIST_DOC;
            }
        } else {
            if (isViewByGridMode) {
                return VIEW_GRID_FOLDER;
            } else {
                return VIEW_LIST_FOLDER;
            }
        }
    }

    public boolean getSelectable() {
        return selectable;
    }

    /**
     * Returns a copy, so the caller can keep or change it without touching the adapter's
     * selection.
     */
    public List<ScanItem> getSelectedList() {
        List<ScanItem> list = new ArrayList<>();
        if (selectedList != null) {
            list.addAll(selectedList);
        }
        return list;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ScanItem item = items.get(position);
        if (item.getType() == 1) {
            // Only documents load a thumbnail; the stored path is wrapped in the loader's file
            // scheme first.
            ImageLoaderUtils.getInstance().displayImage(holder.imgItem, ImageDownloader.Scheme.FILE.wrap(item.imageUri), false);
        }
        holder.tvItemName.setText(item.name);

        if (isViewByGridMode && item.getType() == 0) {
            // Only grid folders use the short date pattern; documents, and folders in list mode,
            // also show the time.
            holder.tvItemDate.setText(ImageUtils.formatTimestampWithPattern(item.dateModified, "yy-MM-dd"));
        } else {
            holder.tvItemDate.setText(ImageUtils.formatTimestampWithPattern(item.dateModified, "yyyy-MM-dd H:mm"));
        }

        // Counts above 1 use the plural strings, so a count of 0 or 1 gets the singular text; for
        // example, an empty folder shows body_item with 0.
        if (item.childCount > 1) {
            if (item.getType() == 0) {
                holder.tvItemChildCount.setText(mContext.getString(R.string.body_items, item.childCount));
            } else {
                holder.tvItemChildCount.setText(mContext.getString(R.string.body_pages, item.childCount));
            }
        } else {
            if (item.getType() == 0) {
                holder.tvItemChildCount.setText(mContext.getString(R.string.body_item, item.childCount));
            } else {
                holder.tvItemChildCount.setText(mContext.getString(R.string.body_page, item.childCount));
            }
        }

        if (selectable == true) {
            // The check is set from selectedList on every full bind, so a recycled row does not
            // show another item's state.
            holder.cbSelect.setChecked(selectedList.contains(item));
            holder.cbFrame.setVisibility(View.VISIBLE);
        } else {
            holder.cbFrame.setVisibility(View.GONE);
        }

        // With targetType 0 every item is enabled. Otherwise an item is enabled only if it is not
        // in disabledItems and it is a folder, or targetType is 2. For example, with targetType 1
        // only non-disabled folders are enabled. Disabled rows get alpha 0.5 and lose the click
        // listener that a recycled row may still hold.
        if (targetType == 0 || (!disabledItems.contains(item) && (item.getType() == 0 || targetType == 2))) {
            holder.itemView.setAlpha(1.0f);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectable) {
                        // The new state comes from flipping the checkbox, and the remove is
                        // guarded so an item that is absent from the list is left alone.
                        boolean isSelected = !holder.cbSelect.isChecked();
                        holder.cbSelect.setChecked(isSelected);
                        if (isSelected) {
                            selectedList.add(item);
                        } else if (selectedList.contains(item)) {
                            selectedList.remove(item);
                        }
                        if (mOnActionListener != null) {
                            mOnActionListener.onSelectedListChanged();
                        }
                    } else {
                        if (mOnActionListener != null) {
                            // Outside selection mode, a click passes the item itself to the
                            // listener.
                            mOnActionListener.onItemClick(item);
                        }
                    }
                }
            });
        } else {
            holder.itemView.setAlpha(0.5f);
            holder.rootView.setOnClickListener(null);
        }

        // Long-press selection is wired only in the default targetType.
        if (targetType == 0) {
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (selectable) {
                        // Returning false leaves the long press unhandled, so in selection mode
                        // the view goes on to its normal click, which toggles the item.
                        return false;
                    }
                    // Sets the field directly instead of calling setSelectable, so the selection
                    // is not cleared and the pressed item stays selected while checkboxes appear
                    // on every row.
                    selectable = true;
                    selectedList.add(item);
                    if (mOnActionListener != null) {
                        mOnActionListener.onSelectableChanged(true);
                    }
                    notifyItemUpdated();
                    return true;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is checked; if it is the marker, only the checkbox and alpha are
        // redrawn. Alpha here follows disabledItems membership alone, and click listeners keep
        // their last full bind.
        if (payloads != null && !payloads.isEmpty() && payloads.get(0) instanceof ItemUpdate) {
            holder.itemUpdated(selectedList.contains(items.get(position)), disabledItems.contains(items.get(position)));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_GRID_FOLDER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_gridview, parent, false);
                break;
            case VIEW_GRID_DOC:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_gridview, parent, false);
                break;
            case VIEW_LIST_DOC:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_listview, parent, false);
                break;
            case VIEW_LIST_FOLDER:
            // Any unknown view type falls back to the folder list layout.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_listview, parent, false);
                break;
        }

        // Margins are set only when the parent uses a GridLayoutManager; one value, computed from
        // the thumbnail width, goes on both sides.
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = ImageUtils.computeMargin(parent.getContext().getResources().getDimension(R.dimen.thumb_width));
            layoutParams.leftMargin = layoutParams.rightMargin;
        }

        return new ViewHolder(view);
    }

    public void selectAll() {
        selectedList.clear();
        selectedList.addAll(items);
        if (mOnActionListener != null) {
            mOnActionListener.onSelectedListChanged();
        }
        notifyItemUpdated();
    }

    /**
     * Copies the entries, so later changes to the caller's list are not seen; null empties the
     * adapter, and the current selection is kept.
     */
    public void setData(List<ScanItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the entries, and null clears them. Only the light refresh runs, so alpha updates now,
     * but click listeners change at the next full bind.
     */
    public void setDisabledItems(List<ScanItem> list) {
        disabledItems.clear();
        if (list != null) {
            disabledItems.addAll(list);
        }
        notifyItemUpdated();
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    public void setSelectable(boolean selectable) {
        // An unchanged value does nothing; no listener callback fires on any change here, and
        // turning selection off also clears the selected items.
        if (this.selectable == selectable) return;
        this.selectable = selectable;
        if (!selectable) {
            selectedList.clear();
        }
        notifyItemUpdated();
    }

    public void setTargetType(int targetType) {
        // Nothing is refreshed here, so the new rule applies from the next full bind.
        this.targetType = targetType;
    }

    public void setViewByGridMode(boolean isViewByGridMode) {
        this.isViewByGridMode = isViewByGridMode;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgItem;
        TextView tvItemName;
        TextView tvItemDate;
        TextView tvItemChildCount;
        CheckBox cbSelect;
        View rootView;
        View cbFrame;

        ViewHolder(final View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            imgItem = itemView.findViewById(R.id.imgItem);
            tvItemName = itemView.findViewById(R.id.tvItemName);
            tvItemDate = itemView.findViewById(R.id.tvItemDate);
            tvItemChildCount = itemView.findViewById(R.id.tvItemChildCount);
            cbSelect = itemView.findViewById(R.id.cbSelect);
            cbFrame = itemView.findViewById(R.id.cbFrame);
        }

        /**
         * Used by the payload path: when selection mode is off, the checkbox is also unchecked, so
         * it starts clear when the mode is turned on again.
         */
        void itemUpdated(boolean selected, boolean disabled) {
            if (selectable == true) {
                cbSelect.setChecked(selected);
                cbFrame.setVisibility(View.VISIBLE);
            } else {
                cbSelect.setChecked(false);
                cbFrame.setVisibility(View.GONE);
            }

            if (disabled) {
                itemView.setAlpha(0.5f);
            } else {
                itemView.setAlpha(1.0f);
            }
        }
    }

    /**
     * onSelectableChanged is called only from a long click, with true; leaving selection mode
     * through setSelectable does not call it.
     */
    public interface OnActionListener {
        public void onItemClick(ScanItem item);

        public void onSelectableChanged(boolean selectable);

        public void onSelectedListChanged();
    }
}
