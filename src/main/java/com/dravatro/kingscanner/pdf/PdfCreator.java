package com.dravatro.kingscanner.pdf;

import com.d.b.ai;
import com.d.b.al;
import com.d.b.f.dv;
import com.d.b.k;
import com.d.b.l;
import com.d.b.m;
import com.d.b.s;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class PdfCreator {

    private static PdfCreator instance;

    /**
     * Created on first call and reused; the null check is not synchronized.
     */
    public static PdfCreator getInstance() {
        if (instance == null) {
            instance = new PdfCreator();
        }
        return instance;
    }

    public String createPdf(PdfJob pdfJob) {
        // A null or empty list returns null before any file is created.
        if (pdfJob.imagePaths == null || pdfJob.imagePaths.isEmpty()) return null;

        int size = AppPreferences.getInstance().getPdfPageSize();
        al pagesize = ai.k;
        // Values 0 to 5 pick a size; any other value keeps ai.k, as for the stored default 1.
        if (size == 0) {
            pagesize = ai.j;
        } else if (size == 1) {
            pagesize = ai.k;
        } else if (size == 2) {
            pagesize = ai.l;
        } else if (size == 3) {
            pagesize = ai.f;
        } else if (size == 4) {
            pagesize = ai.c;
        } else if (size == 5) {
            pagesize = ai.a;
        }

        k document = new k(pagesize);

        try {
            File file = new File(ImageUtils.getPdfDirectory(), pdfJob.fileName + ".pdf");
            dv.a(document, new FileOutputStream(file));
            document.a();

            for (int i = 0; i < pdfJob.imagePaths.size(); i++) {
                s image = s.a(pdfJob.imagePaths.get(i));
                // Scale the image in percent so it fits the page, then center it
                float scale = Math.min((float) document.i().af() / image.af(), (float) document.i().ac() / image.ac()) * 100;
                // Half of the unused space, truncated to an int.
                int y = (int) ((document.i().ac() - (image.ac() * scale / 100F)) / 2F);
                int x = (int) ((document.i().af() - (image.af() * scale / 100F)) / 2F);
                image.a(scale);
                image.a((float) y, (float) x);
                document.a((m) image);

                // Skipped for the last image, so n images make n-1 calls.
                if (i < pdfJob.imagePaths.size() - 1) {
                    document.c();
                }
            }

            return file.getAbsolutePath();
        } catch (l e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, even after the return above.
            document.b();
        }
        return null;
    }
}
