/*
 * Opens the SQLite database "ks_data", version 1, using the application instance as its Context.
 * It can only be built after ScannerApplication.onCreate has set that instance. The folder,
 * document and page tables share one column layout.
 */
package com.dravatro.kingscanner.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravatro.kingscanner.ScannerApplication;

public class DatabaseHelper extends SQLiteOpenHelper {

    private String[] tableNames = new String[]{
            "folder", "document", "page"};

    public DatabaseHelper() {
        super(ScannerApplication.getInstance(), "ks_data", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every table gets the same columns even where ItemStore leaves some unused, such as name
        // for pages.
        for (String tableName : tableNames) {

            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                    + "(id INTEGER PRIMARY KEY,parent_id INTEGER,date_created INTEGER,date_modified INTEGER,name TEXT,child_count INTEGER,image_uri TEXT,item_position INTEGER)");
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops all three tables, so every stored row is lost before onCreate rebuilds them empty.
        for (String tableName : tableNames) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

        onCreate(db);
    }


}
