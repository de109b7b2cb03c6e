package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.data.BlendFilterInfo;

/**
 * Applies filters on the CPU. A lookup table is a 64x64 image of 4x4 tiles, one tile per blue
 * level (16 levels, left to right, top to bottom); inside a tile, x is the red level and y the
 * green level. Colours between levels are interpolated.
 */
public class FilterRenderer {
    private static final int LEVELS = 16;
    private static final int TILES_PER_ROW = 4;

    /**
     * Maps every pixel through the recipe's lookup table, mixed with the original by level (0 to
     * 1). A pass-through recipe returns the bitmap unchanged.
     */
    public static Bitmap applyFilter(Context context, Bitmap bitmap, FilterRecipe recipe, float level) {
        // A recipe without a lookup table also leaves the photo untouched.
        if (recipe == null || recipe.passThrough || recipe.lutBitmap == null) {
            return bitmap;
        }
        return process(bitmap, recipe.lutBitmap, level, null, 0f);
    }

    /**
     * The filter's lookup table at its level (when there is one), then the texture screen-blended
     * over the whole picture at the texture level. Screen is the only blend mode.
     */
    public static Bitmap applyBlend(Context context, Bitmap bitmap, BlendFilterInfo info, int mode) {
        // Scaled to the photo's size so that texture pixel i lines up with photo pixel i.
        Bitmap texture = info.b == null ? null
                : Bitmap.createScaledBitmap(info.b, bitmap.getWidth(), bitmap.getHeight(), true);
        return process(bitmap, info.d, info.e, texture, info.c);
    }

    private static Bitmap process(Bitmap bitmap, Bitmap lutBitmap, float lutLevel, Bitmap texture, float textureLevel) {
        // A mutable bitmap is filtered in place and returned, so the caller's bitmap changes. An
        // immutable one is copied first.
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = out.getWidth();
        int height = out.getHeight();
        int[] pixels = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] lut = lutBitmap == null ? null : readLut(lutBitmap);
        int[] shade = null;
        if (texture != null) {
            shade = new int[width * height];
            texture.getPixels(shade, 0, width, 0, 0, width, height);
        }
        float[] rgb = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            float r = Color.red(color);
            float g = Color.green(color);
            float b = Color.blue(color);
            if (lut != null) {
                lookup(lut, r, g, b, rgb);
                // At level 0 the colour keeps its original value; at level 1 it takes the table's
                // value.
                r += (rgb[0] - r) * lutLevel;
                g += (rgb[1] - g) * lutLevel;
                b += (rgb[2] - b) * lutLevel;
            }
            if (shade != null) {
                r += (screen(r, Color.red(shade[i])) - r) * textureLevel;
                g += (screen(g, Color.green(shade[i])) - g) * textureLevel;
                b += (screen(b, Color.blue(shade[i])) - b) * textureLevel;
            }
            // Alpha is kept; the channels are rounded and held to 0 to 255.
            pixels[i] = Color.argb(Color.alpha(color), clamp(r), clamp(g), clamp(b));
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    private static float screen(float base, float blend) {
        // Always at least as light as either input: base 100 with blend 200 gives about 222.
        return 255f - (255f - base) * (255f - blend) / 255f;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The table as colours indexed by (blue * 16 + green) * 16 + red. */
    private static int[] readLut(Bitmap lutBitmap) {
        int size = LEVELS * TILES_PER_ROW;
        // A table of any other size is first scaled to 64x64 without smoothing.
        Bitmap table = lutBitmap.getWidth() == size && lutBitmap.getHeight() == size ? lutBitmap
                : Bitmap.createScaledBitmap(lutBitmap, size, size, false);
        int[] tile = new int[size * size];
        table.getPixels(tile, 0, size, 0, 0, size, size);
        int[] lut = new int[LEVELS * LEVELS * LEVELS];
        for (int b = 0; b < LEVELS; b++) {
            // Blue 6 is the tile at column 2, row 1, starting at pixel (32, 16).
            int left = (b % TILES_PER_ROW) * LEVELS;
            int top = (b / TILES_PER_ROW) * LEVELS;
            for (int g = 0; g < LEVELS; g++) {
                for (int r = 0; r < LEVELS; r++) {
                    lut[(b * LEVELS + g) * LEVELS + r] = tile[(top + g) * size + left + r];
                }
            }
        }
        return lut;
    }

    /** Trilinear interpolation between the eight table entries around the colour. */
    private static void lookup(int[] lut, float r, float g, float b, float[] out) {
        float scale = (LEVELS - 1) / 255f;
        float fr = r * scale, fg = g * scale, fb = b * scale;
        // Capping at 14 keeps the upper neighbour at 15 or below. At 255, fr is 15, r0 is 14 and
        // dr is 1, so entry 15 gets all the weight.
        int r0 = Math.min((int) fr, LEVELS - 2), g0 = Math.min((int) fg, LEVELS - 2), b0 = Math.min((int) fb, LEVELS - 2);
        float dr = fr - r0, dg = fg - g0, db = fb - b0;
        out[0] = out[1] = out[2] = 0f;
        for (int corner = 0; corner < 8; corner++) {
            // Bit 0 of corner picks red, bit 1 green and bit 2 blue, each at the lower or upper
            // level.
            int ri = r0 + (corner & 1), gi = g0 + ((corner >> 1) & 1), bi = b0 + ((corner >> 2) & 1);
            float weight = ((corner & 1) == 1 ? dr : 1 - dr)
                    * (((corner >> 1) & 1) == 1 ? dg : 1 - dg)
                    * (((corner >> 2) & 1) == 1 ? db : 1 - db);
            int color = lut[(bi * LEVELS + gi) * LEVELS + ri];
            out[0] += Color.red(color) * weight;
            out[1] += Color.green(color) * weight;
            out[2] += Color.blue(color) * weight;
        }
    }
}
