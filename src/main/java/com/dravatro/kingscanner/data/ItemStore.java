package com.dravatro.kingscanner.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Single access point for the folder, document and page tables. Folder id 0 is the root folder.
 */
public class ItemStore {
    private static ItemStore instance;

    /**
     * Opens the database when getInstance() first runs, so ScannerApplication.getInstance() must
     * already be set.
     */
    private SQLiteDatabase database = (new DatabaseHelper()).getWritableDatabase();
    private AppPreferences settings = AppPreferences.getInstance();

    private ItemStore() {

    }

    public static ItemStore getInstance() {
        if (instance == null) {
            instance = new ItemStore();
        }

        return instance;
    }

    /**
     * Get table name for item type (0 = folder, 1 = document, 2 = page)
     * @param type item type
     * @return table name
     */
    private String tableName(int type) {
        // Type codes used throughout: 0 folder, 1 document, 2 page. Any other type gives null.
        switch (type) {
            case 0:
                return "folder";

            case 1:
                return "document";

            case 2:
                return "page";

            default:
                return null;
        }
    }

    /**
     * Get table name for parent item type
     * @param type item type
     * @return table name
     */
    private String parentTableName(int type) {
        // Folders and documents live in folders, and pages live in documents.
        switch (type) {
            case 0:
                return "folder";

            case 1:
                return "folder";

            case 2:
                return "document";

            default:
                return null;
        }
    }

    /**
     * Save item into database and update its parent
     * @param item item to create
     * @return row id if success, else -1
     */
    public long insert(final ScanItem item) {
        String tableName = tableName(item.getType());
        // A value of -1 means unset; the creation time is used instead.
        if (item.dateModified == -1) {
            item.dateModified = item.dateCreated;
        }

        final String parentTable = parentTableName(item.getType());
        // Unknown types are rejected before anything is written.
        if (TextUtils.isEmpty(parentTable)) {
            return -1;
        }

        // The parent row must exist, or nothing is written and -1 is returned.
        String selection = "id=" + item.parentId;
        Cursor cursor = database.query(parentTable, null, selection, null, null, null, null);
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            Logger.debug("fail to find parent item");
            return -1;
        }

        int childCount = 0;
        // the root folder (id 0) keeps no child count
        if (!("folder".equals(parentTable) && item.parentId == 0)) {
            long updateResult = -1;
            if (cursor.moveToFirst()) {
                final long id = cursor.getLong(cursor.getColumnIndex("id"));
                childCount = cursor.getInt(cursor.getColumnIndex("child_count"));

                ContentValues values = new ContentValues();
                // Adding a page changes the document's modified date, but a folder's date stays
                // the same.
                if (!"folder".equals(parentTable)) {
                    values.put("date_modified", System.currentTimeMillis());
                }

                values.put("child_count", childCount + 1);
                // The first child's image becomes the parent's cover image.
                if (childCount == 0) {
                    values.put("image_uri", item.imageUri);
                }

                updateResult = database.update(parentTable, values, "id=" + id, null);
            }

            cursor.close();

            if (updateResult <= 0) {
                Logger.debug("update parent item fail");
                return -1;
            }
        } else {
            cursor.close();
        }

        // Positions start at 1 and follow the highest position among the parent's children, so a
        // page added after an earlier page was deleted still goes last. Children of the root
        // always get 1 because its count is never read.
        item.itemPosition = childCount == 0 ? 1 : nextPosition(item.getType(), item.parentId);

        ContentValues values = new ContentValues();
        values.put("parent_id", item.parentId);
        values.put("date_created", item.dateCreated);
        values.put("date_modified", item.dateModified);
        // Pages have no name column value.
        if (0 == item.getType() || 1 == item.getType()) {
            values.put("name", item.name);
        }

        values.put("image_uri", item.imageUri);
        values.put("item_position", item.itemPosition);

        return database.insert(tableName, null, values);
    }

    /**
     * Get item
     * @param type item type
     * @param id item id
     * @return item
     */
    public ScanItem get(int type, long id) {
        // Returns null when no row has this id.
        String tableName = tableName(type);
        String selection = "id=" + id;
        Cursor cursor = database.query(tableName, null, selection, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ScanItem item = new ScanItem(type);
                item.id = cursor.getLong(cursor.getColumnIndex("id"));
                item.parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
                item.dateCreated = cursor.getLong(cursor.getColumnIndex("date_created"));
                item.dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                item.name = cursor.getString(cursor.getColumnIndex("name"));
                item.childCount = cursor.getInt(cursor.getColumnIndex("child_count"));
                item.imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
                item.itemPosition = cursor.getInt(cursor.getColumnIndex("item_position"));
                cursor.close();
                return item;
            } else {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Get all documents in a folder and its subfolders
     * @param folderId folder id
     * @return all documents
     */
    public List<ScanItem> getDescendants(long folderId) {
        // Returns documents only, not pages. Documents from subfolders come before those directly
        // in this folder.
        List<ScanItem> result = new ArrayList<>();
        List<ScanItem> folders = listChildren(folderId, 0, null);
        List<ScanItem> docs = listChildren(folderId, 1, null);

        if (folders != null) {
            for (ScanItem folder : folders) {
                result.addAll(getDescendants(folder.id));
            }
        }

        result.addAll(docs);

        return result;
    }

    /**
     * Get all children of parent item
     * @param parentId item id
     * @param type item type
     * @param orderBy sort order, the saved sort setting if empty
     * @return children items, or null for an unknown type
     */
    public List<ScanItem> listChildren(long parentId, int type, String orderBy) {
        // orderBy is used as the raw SQL ORDER BY clause.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = settings.getSortBy();
        }

        List<ScanItem> result = new ArrayList<>();

        String tableName = tableName(type);
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }

        String selection = "parent_id=" + parentId;
        // Keeps the root folder out of every folder listing.
        if (type == 0) {
            selection += " AND id<>0";
        }

        Cursor cursor = database.query(tableName, null, selection, null, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ScanItem item = new ScanItem(type);
                item.id = cursor.getLong(cursor.getColumnIndex("id"));
                item.parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
                item.dateCreated = cursor.getLong(cursor.getColumnIndex("date_created"));
                item.dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                item.name = cursor.getString(cursor.getColumnIndex("name"));
                item.childCount = cursor.getInt(cursor.getColumnIndex("child_count"));
                item.imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
                item.itemPosition = cursor.getInt(cursor.getColumnIndex("item_position"));

                result.add(item);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Insert a copy of an item and all its descendants under a new parent
     * @param newParentId id of new parent
     * @param item item to move
     * @return true if success, else false
     */
    public boolean moveItem(long newParentId, ScanItem item) {
        // Inserts copies under the new parent and leaves the original rows in place. Every copied
        // item gets a new creation time.
        item.dateCreated = System.currentTimeMillis();
        item.parentId = newParentId;

        // insert() does not change item.id, so the children below are still read from the original
        // rows.
        long result = insert(item);
        if (result < 0) {
            return false;
        }

        List<ScanItem> children = new ArrayList<>();
        List<ScanItem> temp;
        if (item.getType() == 0) {
            temp = listChildren(item.id, 0, null);
            List<ScanItem> childDocs = listChildren(item.id, 1, null);

            if (temp != null) {
                children.addAll(temp);
            }

            if (childDocs != null) {
                children.addAll(childDocs);
            }

        } else if (item.getType() == 1) {
            temp = listChildren(item.id, 2, null);
            if (temp != null) {
                children.addAll(temp);
            }
        }


        for (ScanItem child : children) {
            // Children go under the new copy's row id, not the original id.
            if (!moveItem(result, child)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merge list of documents into one
     * @param parentId parent id
     * @param docs docs
     * @param createNewDoc create a new document instead of merge with existing document
     * @param newName name of the new doc
     * @return result
     */
    public boolean merge(long parentId, List<ScanItem> docs, boolean createNewDoc, String newName) {
        // Needs at least two items, and all of them must be documents.
        if (docs == null || docs.size() < 2) {
            return false;
        }

        for (ScanItem doc : docs) {
            if (doc.getType() != 1) {
                return false;
            }
        }

        ScanItem target = null;
        if (!createNewDoc) {
            // The first document becomes the target and is removed from the caller's list.
            target = docs.remove(0);
            target.name = newName;
            target.dateModified = System.currentTimeMillis();

        } else {
            target = new ScanItem(1);
            target.parentId = parentId;
            target.dateCreated = System.currentTimeMillis();
            target.dateModified = target.dateCreated;
            target.name = newName;
            target.childCount = 0;
            target.imageUri = docs.get(0).imageUri;
            // The new document takes its cover from the first source document.
            target.id = insert(target);
        }

        for (ScanItem doc : docs) {
            // Pages are read in position order so their sequence is kept in the result.
            List<ScanItem> pages = listChildren(doc.id, 2, "item_position");
            for (ScanItem page : pages) {
                page.parentId = target.id;
                page.dateCreated = System.currentTimeMillis();
                page.dateModified = page.dateCreated;

                if (createNewDoc) {
                    // Pages are copied here. insert() numbers them after the target's highest
                    // position, and the source documents stay unchanged.
                    if (insert(page) < 0) {
                        return false;
                    }

                } else {
                    // Pages are moved by pointing them at the target and renumbering them. For
                    // example, with a 3-page target, the next pages become 4, 5, and so on.
                    target.childCount++;
                    page.itemPosition = nextPosition(2, target.id);

                    if (!update(page)) {
                        return false;
                    }
                }
            }

            if (!createNewDoc) {
                // The source's pages already point at the target, so this delete finds no children
                // and keeps their images.
                if (!delete(doc, false)) {
                    return false;
                }
            }
        }

        if (!createNewDoc) {
            // The target row is written last, carrying the accumulated child count, new name and
            // date.
            if (!update(target)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Delete an item with all its children
     * @param item item to delete
     * @param deleteImage delete images or not
     * @return true if delete success, else false
     */
    public boolean delete(ScanItem item, boolean deleteImage) {
        // Children are removed first, depth first, so each child's delete updates this item's
        // count before the item itself goes. A child that can't be deleted keeps this item too.
        List<ScanItem> children;
        if (item.getType() == 0) {
            children = listChildren(item.id, 0, null);

            for (ScanItem child : children) {
                if (!delete(child, deleteImage)) {
                    return false;
                }
            }

            children = listChildren(item.id, 1, null);
            for (ScanItem child : children) {
                if (!delete(child, deleteImage)) {
                    return false;
                }
            }

        } else if (item.getType() == 1) {
            children = listChildren(item.id, 2, null);
            for (ScanItem child : children) {
                if (!delete(child, deleteImage)) {
                    return false;
                }
            }
        }

        // Only pages own image files; a copied page's file stays while another page uses it.
        if (deleteImage && item.getType() == 2 && DatabaseUtils.queryNumEntries(database, tableName(2),
                "image_uri=? AND id<>?", new String[]{item.imageUri, String.valueOf(item.id)}) == 0) {
            if (!ImageUtils.deleteFileTree(item.imageUri)) {
                Logger.debug("remove image fail");
                return false;
            }
        }

        String selection = "id=" + item.id;
        if (database.delete(tableName(item.getType()), selection, null) > 0) {
            // A page's parent is a document, and any other item's parent is a folder.
            ScanItem parent = get(item.getType() == 2 ? 1 : 0, item.parentId);

            if (parent != null) {
                if (parent.getType() == 1) {
                    // The document cover is reset to the image of the first remaining page, in
                    // position order.
                    List<ScanItem> pages = listPages(parent);
                    if (pages != null && !pages.isEmpty()) {
                        parent.imageUri = pages.get(0).imageUri;
                    }
                }

                parent.childCount--;
                parent.dateModified = System.currentTimeMillis();

                if (!update(parent)) {
                    return false;
                }
            }

        } else {
            Logger.debug("fail to delete item");
            return false;
        }

        return true;
    }

    /**
     * Delete items
     * @param items items to delete
     * @return true if all items are deleted
     */
    public boolean deleteItems(List<ScanItem> items, boolean deleteImage) {
        for (ScanItem item : items) {
            if (!delete(item, deleteImage)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Create the root folder on a background thread if it does not exist yet
     */
    public void ensureRootFolder() {
        // Runs on its own thread and returns at once. The root is inserted with an explicit id of
        // 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = database.query("folder", null, "id=0",
                        null, null, null, null);
                if (cursor == null || cursor.getCount() < 1) {
                    Logger.debug("create root folder");
                    ContentValues values = new ContentValues();
                    values.put("id", 0);
                    values.put("name", "ROOT");
                    database.insert("folder", null, values);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * The position after the highest among a parent's children of this type, 1 when it has none.
     */
    public int nextPosition(int type, long parentId) {
        return (int) DatabaseUtils.longForQuery(database, "SELECT IFNULL(MAX(item_position), 0) + 1 FROM "
                + tableName(type) + " WHERE parent_id=?", new String[]{String.valueOf(parentId)});
    }

    /**
     * Update item
     * @param item item to update
     * @return true if update success
     */
    public boolean update(ScanItem item) {
        // Writes every column, so the item must be fully loaded first, for example by get() or
        // listChildren(). Otherwise unset fields overwrite stored values.
        ContentValues values = new ContentValues();
        values.put("parent_id", item.parentId);
        values.put("date_created", item.dateCreated);
        values.put("date_modified", item.dateModified);
        if (0 == item.getType() || 1 == item.getType()) {
            values.put("name", item.name);
        }

        values.put("child_count", item.childCount);
        values.put("image_uri", item.imageUri);
        values.put("item_position", item.itemPosition);

        return database.update(tableName(item.getType()), values, "id=" + item.id, null) > 0;
    }

    /**
     * Get all page items of item
     * @param item parent item, expected to be a doc or folder
     * @return pages
     */
    public List<ScanItem> listPages(ScanItem item) {
        // Pages have no pages below them. Folders are searched recursively, and documents return
        // their pages in position order.
        if (item == null || item.getType() == 2) {
            return new ArrayList<>();
        }

        List<ScanItem> result = new ArrayList<>();

        if (item.getType() == 0) {
            List<ScanItem> folders = listChildren(item.id, 0, null);
            List<ScanItem> docs = listChildren(item.id, 1, null);
            List<ScanItem> items = new ArrayList<>();

            if (folders != null) {
                items.addAll(folders);
            }

            if (docs != null) {
                items.addAll(docs);
            }

            for (ScanItem temp : items) {
                result.addAll(listPages(temp));
            }

        } else if (item.getType() == 1) {
            List<ScanItem> temp = listChildren(item.id, 2, "item_position");

            if (temp != null) {
                result.addAll(temp);
            }
        }

        return result;
    }

    /**
     * Check if a child of the parent already has a name
     * @param parentId parent id
     * @param type item type
     * @param name name
     * @return true if the name is taken, else false
     */
    public boolean hasName(long parentId, int type, String name) {
        // Compares names only among children of the same type, using exact, case-sensitive
        // matching. A null name never matches.
        List<ScanItem> items = listChildren(parentId, type, null);

        for (ScanItem item : items) {
            if (item.name != null && item.name.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends a counter until the name is free, for example "Scan" becomes "Scan(1)" and then
     * "Scan(2)". The suffix is always added to the original name.
     */
    public String uniqueName(long parentId, int type, String name) {
        String result = name;
        int counter = 0;

        while (hasName(parentId, type, result)) {
            counter++;
            result = name + "(" + counter + ")";
        }

        return result;
    }
}
