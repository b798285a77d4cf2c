package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's grayscale filter: luminance 0.2125 r + 0.7154 g + 0.0721 b, as the
 * real shader computes it, on the CPU. Alpha is kept.
 */
public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    void apply(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int l = clamp(0.2125f * ((c >> 16) & 0xFF) + 0.7154f * ((c >> 8) & 0xFF)
                    + 0.0721f * (c & 0xFF));
            pixels[i] = (c & 0xFF000000) | (l << 16) | (l << 8) | l;
        }
    }
}
