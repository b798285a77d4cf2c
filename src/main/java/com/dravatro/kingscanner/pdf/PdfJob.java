/*
 * Carries the image paths, in page order, and the output file name without extension.
 */
package com.dravatro.kingscanner.pdf;

import java.util.List;

public class PdfJob {
    public List<String> imagePaths;
    public String fileName;
}
