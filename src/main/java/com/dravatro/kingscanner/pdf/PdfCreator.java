/*
 * Turns a PdfJob's ordered image files into one PDF in the app's PDF folder, with one image per
 * page, and returns the written file's absolute path or null. The page size comes from the stored
 * AppPreferences value, and each image is scaled to fit that page, keeping its aspect ratio, then
 * centered.
 */
package com.dravatro.kingscanner.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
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
     * Lazily creates one shared instance on first call; the creator keeps no state between jobs.
     */
    public static PdfCreator getInstance() {
        if (instance == null) {
            instance = new PdfCreator();
        }
        return instance;
    }

    /**
     * Expects a non-null job. A null or empty image list returns null before any file is opened,
     * and a DocumentException or IOException is printed and also yields null.
     */
    public String createPdf(PdfJob pdfJob) {
        if (pdfJob.imagePaths == null || pdfJob.imagePaths.isEmpty()) return null;

        int size = AppPreferences.getInstance().getPdfPageSize();
        Rectangle pagesize = PageSize.A4;
        // Values 0 to 5 pick a size; any other value keeps A4, as for the stored default 1.
        if (size == 0) {
            pagesize = PageSize.A3;
        } else if (size == 1) {
            pagesize = PageSize.A4;
        } else if (size == 2) {
            pagesize = PageSize.A5;
        } else if (size == 3) {
            pagesize = PageSize.POSTCARD;
        } else if (size == 4) {
            pagesize = PageSize.LEGAL;
        } else if (size == 5) {
            pagesize = PageSize.LETTER;
        }

        Document document = new Document(pagesize);

        try {
            // The output stream overwrites any existing file with the same name.
            File file = new File(ImageUtils.getPdfDirectory(), pdfJob.fileName + ".pdf");
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();

            for (int i = 0; i < pdfJob.imagePaths.size(); i++) {
                Image image = Image.getInstance(pdfJob.imagePaths.get(i));
                // Scale the image in percent so it fits the page, then center it
                float scale = Math.min(document.getPageSize().getWidth() / image.getWidth(), document.getPageSize().getHeight() / image.getHeight()) * 100;
                // Example on A4 (595 by 842 points) with a 1190 by 842 image: scale is min(0.5,
                // 1.0) * 100 = 50, so the image becomes 595 by 421, giving x = 0 and y = (842 -
                // 421) / 2 = 210 after truncation.
                int y = (int) ((document.getPageSize().getHeight() - (image.getHeight() * scale / 100F)) / 2F);
                int x = (int) ((document.getPageSize().getWidth() - (image.getWidth() * scale / 100F)) / 2F);
                image.scalePercent(scale);
                image.setAbsolutePosition(x, y);
                document.add(image);

                // A new page is opened only between images, so no blank page follows the last one.
                if (i < pdfJob.imagePaths.size() - 1) {
                    document.newPage();
                }
            }

            return file.getAbsolutePath();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even after the return above, so the PDF is finished before its path reaches the
            // caller.
            document.close();
        }
        return null;
    }
}
