package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's base filter (an OpenGL pass-through shader in the real library):
 * leaves the pixels as they are. Subclasses change ARGB pixels in place on the CPU.
 */
public class GPUImageFilter {

    void apply(int[] pixels) {
    }

    static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
