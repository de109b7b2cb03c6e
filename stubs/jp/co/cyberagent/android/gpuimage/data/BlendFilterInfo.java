/*
 * Stand-in for the blend description of the camera-and-GL-renderer library, which no package
 * registry serves: a plain data holder with the library's one-letter field names. The app's own
 * FilterRenderer does the blending.
 */
package jp.co.cyberagent.android.gpuimage.data;

import android.graphics.Bitmap;

public class BlendFilterInfo {

    public enum EnumBlendType {
        BLEND_TYPE_SCREEN
    }

    /** How the texture is blended. */
    public EnumBlendType a = EnumBlendType.BLEND_TYPE_SCREEN;
    /** The texture. */
    public Bitmap b;
    /** The texture's strength, 0 to 1. */
    public float c = 1f;
    /** The lookup table of the filter. */
    public Bitmap d;
    /** The filter's strength, 0 to 1. */
    public float e = 1f;
}
