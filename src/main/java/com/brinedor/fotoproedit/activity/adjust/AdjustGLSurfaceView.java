/*
 * Adjusts a photo on the CPU and shows it through OpenGL ES 2.0. Each setter stores one value and
 * calls refresh, which rebuilds the whole picture from the untouched source in a fixed order
 * (sharpen, tint, gamma, contrast, saturation, shadow, highlight) and marks the texture stale. The
 * render thread then uploads that bitmap once and draws it letterboxed in onDrawFrame. Nothing
 * shows until a source is given, and saveImage hands over a copy of the last result.
 */
package com.brinedor.fotoproedit.activity.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.OperateDelegate;

/**
 * The editor's picture: the eight adjustments are computed per pixel from the source bitmap, and
 * the GL part only shows the result, fitted into the view. saveImage() hands the adjusted picture
 * to the OperateDelegate. Every value starts neutral.
 */
public class AdjustGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * The shaders only pass the texture through; every adjustment is already baked into the
     * uploaded bitmap.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;attribute vec2 texCoord;varying vec2 uv;"
            + "void main(){gl_Position=position;uv=texCoord;}";
    private static final String FRAGMENT_SHADER = "precision mediump float;varying vec2 uv;uniform sampler2D image;"
            + "void main(){gl_FragColor=texture2D(image,uv);}";

    /**
     * Kept unchanged so each refresh starts from the original and changes never pile up.
     */
    private Bitmap source;
    private Bitmap adjusted;
    private OperateDelegate delegate;

    private float gamma = 1f;
    private float contrast = 1f;
    private float saturation = 1f;
    private float sharpness = 0f;
    private float whiteBalance = 1f;
    private float shadow = 0f;
    private float highlight = 1f;
    /**
     * At 6600 kelvin temperatureTint returns gains of 1, 1 and 1.
     */
    private float colorTemperature = 6600f;

    private int program;
    private int texture;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set when a new bitmap or a new GL context needs the texture uploaded again.
     */
    private boolean textureStale;

    public AdjustGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only on requestRender or surface changes, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOperateDelegate(OperateDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOriImage(Bitmap bitmap) {
        updateOriImage(bitmap);
    }

    /**
     * A new source picture; the current adjustment values are applied to it.
     */
    public void updateOriImage(Bitmap bitmap) {
        source = bitmap;
        refresh();
    }

    public void saveImage() {
        if (delegate != null && adjusted != null) {
            delegate.onFilteredImageReady(adjusted.copy(Bitmap.Config.ARGB_8888, true));
        }
    }

    /** Gamma: 1 leaves the picture, above 1 darkens it, below 1 brightens it. */
    public void setGamma(float gamma) {
        this.gamma = gamma;
        refresh();
    }

    /** 1 leaves the picture; above stretches, below flattens around mid grey. */
    public void setContrast(float contrast) {
        this.contrast = contrast;
        refresh();
    }

    /** 0 is grey, 1 leaves the picture, 2 doubles the colour. */
    public void setSaturation(float saturation) {
        this.saturation = saturation;
        refresh();
    }

    /** -1 to 1: above 0 sharpens edges, below 0 softens them. */
    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
        refresh();
    }

    /** 1 leaves the picture; above warms (more red, less blue), below cools. */
    public void setWhiteblance(float whiteBalance) {
        this.whiteBalance = whiteBalance;
        refresh();
    }

    /** 0 leaves the picture; up to 1 lifts the dark parts. */
    public void setShadow(float shadow) {
        this.shadow = shadow;
        refresh();
    }

    /** 1 leaves the picture; down to 0 pulls the bright parts down. */
    public void setHighlight(float highlight) {
        this.highlight = highlight;
        refresh();
    }

    /** Light colour in kelvin; 6600 leaves the picture, lower is redder, higher is bluer. */
    public void setColortemprature(float kelvin) {
        this.colorTemperature = kelvin;
        refresh();
    }

    private void refresh() {
        // With no source the value is still stored and is applied once a source arrives.
        if (source == null) {
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        int[] out = new int[in.length];
        // White balance scales red up and blue down by the same factor: 1.2 with a neutral tint
        // gives red times 1.2 and blue times about 0.83.
        float[] tint = temperatureTint(colorTemperature);
        float redGain = whiteBalance * tint[0];
        float greenGain = tint[1];
        float blueGain = tint[2] / whiteBalance;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float[] rgb = {Color.red(in[i]) / 255f, Color.green(in[i]) / 255f, Color.blue(in[i]) / 255f};
                if (sharpness != 0f) {
                    // Neighbours come from the original pixels, and at the picture's edges the
                    // edge pixel stands in for the missing one.
                    int[] around = {in[Math.max(0, y - 1) * width + x], in[Math.min(height - 1, y + 1) * width + x],
                            in[y * width + Math.max(0, x - 1)], in[y * width + Math.min(width - 1, x + 1)]};
                    for (int c = 0; c < 3; c++) {
                        float sum = 0f;
                        for (int n : around) {
                            sum += (c == 0 ? Color.red(n) : c == 1 ? Color.green(n) : Color.blue(n)) / 255f;
                        }
                        // Adds sharpness times the Laplacian: centre 0.5 with four neighbours at
                        // 0.3 gives 2.0 - 1.2 = 0.8, so sharpness 0.5 raises the value to 0.9.
                        rgb[c] += sharpness * (4 * rgb[c] - sum);
                    }
                }
                rgb[0] *= redGain;
                rgb[1] *= greenGain;
                rgb[2] *= blueGain;
                float luminance = 0f;
                for (int c = 0; c < 3; c++) {
                    // Clamping first keeps pow away from negative bases, for which a fractional
                    // exponent yields NaN.
                    float v = (float) Math.pow(clamp(rgb[c]), gamma);
                    // Contrast stretches around 0.5: 0.75 with contrast 2 becomes 1.0, and 0.25
                    // becomes 0.0.
                    v = (v - 0.5f) * contrast + 0.5f;
                    rgb[c] = v;
                    // The weights add up to 1, so a grey pixel's luminance equals its value.
                    luminance += v * (c == 0 ? 0.2125f : c == 1 ? 0.7154f : 0.0721f);
                }
                for (int c = 0; c < 3; c++) {
                    // Each channel moves away from the luminance by the saturation factor; 0
                    // leaves every channel at the luminance.
                    float v = clamp(luminance + (rgb[c] - luminance) * saturation);
                    // The lift shrinks toward white: with shadow 1, black rises to 0.5 while white
                    // stays 1.
                    v += shadow * 0.5f * (1 - v) * (1 - v);
                    // The cut shrinks toward black: with highlight 0, white drops to 0.5 while
                    // black stays 0.
                    v -= (1 - highlight) * 0.5f * v * v;
                    rgb[c] = clamp(v);
                }
                // Alpha is copied from the source pixel, and channels are rounded back to 0 to
                // 255.
                out[i] = Color.argb(Color.alpha(in[i]), Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255));
            }
        }
        // A new bitmap replaces the field each time; the render thread picks it up on the next
        // frame.
        adjusted = Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
        textureStale = true;
        requestRender();
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Red, green and blue gains of light at the given temperature, relative to 6600 K.
     */
    private static float[] temperatureTint(float kelvin) {
        // For 3000 K, t is 30: red stays 255, green is about 177 and blue about 110, giving gains
        // near 1, 0.69 and 0.43.
        double t = kelvin / 100.0;
        double red = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        double green = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661
                : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        // Blue is 0 at 1900 K and below.
        double blue = t >= 66 ? 255 : t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        // Gains are capped at 255 before scaling, and blue is also held at 0 or above, so each
        // gain lies between 0 and 1.
        return new float[]{(float) Math.min(255, red) / 255f, (float) Math.min(255, green) / 255f,
                (float) Math.min(255, Math.max(0, blue)) / 255f};
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A new context starts with an empty texture, so the current picture must be uploaded
        // again.
        textureStale = true;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Reading the field once keeps one bitmap for the whole frame even if refresh replaces it
        // meanwhile.
        Bitmap picture = adjusted;
        if (picture == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Uploading only when stale avoids copying the bitmap to the GPU on every frame.
        if (textureStale) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, picture, 0);
            textureStale = false;
        }
        // fit compares picture and view aspect ratios: a 2000 by 1000 picture in a square view
        // gives 2, so the quad spans the full width and half the height.
        float fit = (picture.getWidth() * 1f / picture.getHeight()) / (viewWidth * 1f / viewHeight);
        float w = fit > 1 ? 1f : fit;
        float h = fit > 1 ? 1f / fit : 1f;
        bindAttribute("position", new float[]{-w, -h, w, -h, -w, h, w, h});
        // Texture coordinates are flipped vertically so the bitmap's top row lands at the top of
        // the screen.
        bindAttribute("texCoord", new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void bindAttribute(String attribute, float[] values) {
        // GL reads vertex data from native memory, so the buffer must be direct and in native byte
        // order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        int location = GLES20.glGetAttribLocation(program, attribute);
        GLES20.glEnableVertexAttribArray(location);
        // Each vertex takes two floats, matching the 2D positions and texture coordinates.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    private static int compile(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
