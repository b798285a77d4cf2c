/*
 * Shows the pages of a document as thumbnails with page numbers based on position. Selection works
 * through a long click that turns on selection mode and selects the page, and clicks that then
 * toggle pages. Outside selection mode, a click reports the page's position to the listener. While
 * reorderEnabled is true, both kinds of click are ignored. getData hands out the live list, and
 * notifyItemUpdated renumbers rows through the ItemUpdate payload without reloading images.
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

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {
    protected OnActionListener mOnActionListener;
    private Context mContext;
    private List<ScanItem> items;

    /**
     * The loader instance is fetched once and reused for every bind.
     */
    private ImageLoaderUtils imageLoaderUtils;

    private boolean selectable = false;
    private List<ScanItem> selectedList = new ArrayList<>();
    /**
     * Passed to the loader on each full bind; the setter does not refresh rows that are already
     * bound.
     */
    private boolean hasLoadAnimation = true;
    /**
     * Checked when a gesture happens, so changing it takes effect on the next click without a
     * rebind.
     */
    private boolean reorderEnabled = false;

    public PageAdapter(Context context) {
        this.mContext = context;
        items = new ArrayList<>();
        imageLoaderUtils = ImageLoaderUtils.getInstance();
    }

    public void deselectAll() {
        selectedList.clear();
        if (mOnActionListener != null) {
            mOnActionListener.onSelectedListChanged();
        }
        notifyItemUpdated();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it show only after a
     * notify call.
     */
    public List<ScanItem> getData() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean getSelectable() {
        return selectable;
    }

    public List<ScanItem> getSelectedList() {
        List<ScanItem> list = new ArrayList<>();
        if (selectedList != null) {
            list.addAll(selectedList);
        }
        return list;
    }

    /**
     * Public so a caller that has moved or changed entries can refresh checkboxes and renumber
     * pages without reloading thumbnails.
     */
    public void notifyItemUpdated() {
        if (items.size() > 0) {
            notifyItemRangeChanged(0, items.size(), ItemUpdate.getInstance());
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ScanItem item = items.get(position);
        imageLoaderUtils.displayImage(holder.imgItem, ImageDownloader.Scheme.FILE.wrap(item.imageUri), hasLoadAnimation);
        // The label is position + 1, so the first row shows number_2_digits filled with 1.
        holder.tvPageNumber.setText(mContext.getString(R.string.number_2_digits, position + 1));

        if (selectable == true) {
            holder.cbSelect.setChecked(selectedList.contains(item));
            holder.cbFrame.setVisibility(View.VISIBLE);
        } else {
            holder.cbFrame.setVisibility(View.GONE);
        }

        // The partial update path does not replace this listener, so onItemClick takes the
        // holder's current position, which a drag may have changed since this bind.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reorderEnabled) {
                    // While reordering, a tap neither toggles selection nor opens a page.
                    return;
                }
                if (selectable == true) {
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
                        // getAdapterPosition returns -1 (NO_POSITION) when the holder is no longer
                        // tied to an adapter position, and that value is passed on as is.
                        mOnActionListener.onItemClick(holder.getAdapterPosition());
                    }
                }
            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (reorderEnabled) {
                    // Returning false leaves the long press unhandled while reordering, so it does
                    // not enter selection mode.
                    return false;
                }
                if (selectable) {
                    return false;
                }
                // The field is set directly so the pressed page stays selected, and the light
                // refresh then shows checkboxes on every row.
                selectedList.add(item);
                selectable = true;
                if (mOnActionListener != null) {
                    mOnActionListener.onSelectableChanged(true);
                }
                notifyItemUpdated();
                return true;
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        if (payloads != null && !payloads.isEmpty() && payloads.get(0) instanceof ItemUpdate) {
            // The payload path redraws the checkbox and page number for the given position, so
            // numbering follows moved items without reloading images.
            holder.itemUpdated(position, selectedList.contains(items.get(position)));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public PageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page, parent, false);
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Margins are set only in a grid, with one value derived from the page item width used
            // on both sides.
            layoutParams.rightMargin = ImageUtils.computeMargin(parent.getContext().getResources().getDimension(R.dimen.page_item_width));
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
     * Copies the entries, and null empties the adapter; the selection is not cleared.
     */
    public void setData(List<ScanItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setHasLoadAnimation(boolean hasLoadAnimation) {
        this.hasLoadAnimation = hasLoadAnimation;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    public void setReorderEnable(boolean enable) {
        this.reorderEnabled = enable;
        // The refresh redraws checkboxes and numbers, while the listeners read the flag when a
        // click happens.
        notifyItemUpdated();
    }

    public void setSelectable(boolean selectable) {
        // An unchanged value does nothing; turning selection off clears the selection, and no
        // listener callback fires.
        if (this.selectable == selectable) return;
        this.selectable = selectable;
        if (!selectable) {
            selectedList.clear();
        }
        notifyItemUpdated();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgItem;
        CheckBox cbSelect;
        TextView tvPageNumber;
        View rootView;
        View cbFrame;

        ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            imgItem = itemView.findViewById(R.id.imgItem);
            cbSelect = itemView.findViewById(R.id.cbSelect);
            tvPageNumber = itemView.findViewById(R.id.tvPageNumber);
            cbFrame = itemView.findViewById(R.id.cbFrame);
        }

        /**
         * Takes the position from the bind call, not from the holder, and updates only the
         * checkbox, its frame and the page label.
         */
        void itemUpdated(int position, boolean selected) {
            if (selectable == true) {
                cbSelect.setChecked(selected);
                cbFrame.setVisibility(View.VISIBLE);
            } else {
                cbSelect.setChecked(false);
                cbFrame.setVisibility(View.GONE);
            }

            tvPageNumber.setText(mContext.getString(R.string.number_2_digits, position + 1));
        }
    }

    /**
     * onItemClick receives a position, not an item, so a receiver must look the page up in
     * getData.
     */
    public interface OnActionListener {
        public void onItemClick(int position);

        public void onSelectableChanged(boolean selectable);

        public void onSelectedListChanged();
    }
}
