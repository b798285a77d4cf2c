/*
 * Declares what each main-screen fragment must provide: title updates, back-press handling, the
 * current item, multi-selection control and data loading. FolderFragment and DocumentFragment both
 * implement it, so code holding a BaseMainFragment can drive either one alike.
 */
package com.dravatro.kingscanner.ui.main;

import androidx.fragment.app.Fragment;

import com.dravatro.kingscanner.data.ScanItem;

import java.util.List;

abstract public class BaseMainFragment extends Fragment {

    public abstract void updateTitle();

    public abstract boolean executeTaskOnBackPressed();

    public abstract ScanItem getCurrentItem();

    public abstract List<ScanItem> getSelectedList();

    public abstract boolean isSelectable();

    public abstract boolean isAllSelected();

    public abstract void selectAll();

    public abstract void deselectAll();

    public abstract void setSelectable(boolean selectable);

    public abstract void reloadData();

    public abstract void loadTargetData(ScanItem item);
}
