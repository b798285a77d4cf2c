package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's contrast filter: each of r, g, b becomes
 * ((c / 255 - 0.5) * contrast + 0.5) * 255, clamped, on the CPU. Alpha is kept.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    void apply(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = adjust((c >> 16) & 0xFF);
            int g = adjust((c >> 8) & 0xFF);
            int b = adjust(c & 0xFF);
            pixels[i] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
    }

    private int adjust(int channel) {
        return clamp(((channel / 255f - 0.5f) * contrast + 0.5f) * 255f);
    }
}
