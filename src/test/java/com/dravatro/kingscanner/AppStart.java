package com.dravatro.kingscanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravatro.kingscanner.ui.main.MainActivity;
import com.dravatro.kingscanner.util.AppPreferences;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start, not a test: boots ScannerApplication and MainActivity under Robolectric,
 * prints what the main screen shows and saves a screenshot to target/main-screen.png. Run it with
 * mvn -q test -Dtest=AppStart; -Dbox.url=http://127.0.0.1:PORT/ points the Box setting at a local
 * server.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        if (System.getProperty("box.url") != null) {
            AppPreferences.getInstance().setBoxApiUrl(System.getProperty("box.url"));
        }
        MainActivity main = startMain();
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        System.out.println("Folders: " + names(main.findViewById(R.id.recyclerViewFolder)));
        System.out.println("Documents: " + names(main.findViewById(R.id.recyclerViewDoc)));
        System.out.println("Ad slot shown: " + (main.findViewById(R.id.adView).getVisibility() == View.VISIBLE));

        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.tvItemName)).getText());
        }
        return names.length() == 0 ? "(none)" : names.toString();
    }
}
