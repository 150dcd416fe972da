/*
 * Draws one textured rectangle in screen coordinates through the OES draw-texture path. The crop
 * rectangle picks the source region, the color state tints it, and x is shifted by the layer's
 * scroll offset. Animators move it by writing left and bottom directly. Depth starts equal to
 * bottom and sets the order in which a sorted Layer draws it.
 */
package com.sonyericsson.androidapp.everchwallpaper.actors;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A Renderable draws itself using OpenGL.
 */
public class Renderable implements Comparable<Renderable> {
    /**
     * This shared instance is used until a state is set, so changing its fields would affect every
     * renderable still holding it.
     */
    private ColorState mColorState = ColorState.DEFAULT_COLOR;
    private final int mId;
    private final Texture mTexture;
    private final IntBuffer mSrcRect;
    float mLeft;
    float mBottom;
    private final float mWidth;
    private final float mHeight;
    private float mDepth;

    public Renderable(int id, Texture texture, float left, float bottom, float dstWidth,
            float dstHeight, boolean mirror) {
        mId = id;
        mTexture = texture;
        final int srcWidth;
        final int srcHeight;
        final int[] params;
        // The texture size is read here, so setSize must come before construction, or the crop has
        // zero size.
        if (mirror) {
            srcWidth = -mTexture.mWidth;
            srcHeight = -mTexture.mHeight;
            // Starts at the top-right corner and runs back in both directions, flipping the image
            // both ways; e.g. 64x32 gives {64, 32, -64, -32}.
            params = new int[] {
                    mTexture.mWidth,
                    mTexture.mHeight,
                    srcWidth,
                    srcHeight
            };
        } else {
            srcWidth = mTexture.mWidth;
            srcHeight = -mTexture.mHeight;
            // Starts at the top-left corner with a negative height, flipping it vertically; e.g.
            // 64x32 gives {0, 32, 64, -32}.
            params = new int[] {
                    0,
                    mTexture.mHeight,
                    srcWidth,
                    srcHeight
            };
        }
        mSrcRect = IntBuffer.wrap(params);
        mLeft = left;
        mBottom = bottom;
        mWidth = dstWidth;
        mHeight = dstHeight;
        mDepth = mBottom;
    }

    public Renderable(int id, Texture texture, float left, float bottom, float dstWidth,
            float dstHeight, int[] srcRect) {
        mId = id;
        mTexture = texture;
        mLeft = left;
        mBottom = bottom;
        mWidth = dstWidth;
        mHeight = dstHeight;
        // wrap uses the caller's array as backing store, so later edits to that array change the
        // crop.
        mSrcRect = IntBuffer.wrap(srcRect);
        mDepth = mBottom;
    }

    public Renderable(int id, Texture texture, float left, float bottom, float width, float height) {
        this(id, texture, left, bottom, width, height, false);
    }

    /**
     * Draws the renderable.
     * 
     * @param gl The OpenGL context
     * @param offsetX The x-offset
     */
    public void draw(GL10 gl, float offsetX) {
        if (mTexture.mTexId != Texture.NO_ID) {
            gl.glColor4f(
                    mColorState.mRed,
                    mColorState.mGreen,
                    mColorState.mBlue,
                    mColorState.mAlpha);
            // The crop is a texture parameter, so it is set again on every draw. gl must implement
            // GL11 and GL11Ext, or the casts throw ClassCastException.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.mTexId);

            ((GL11) gl).glTexParameteriv(
                    GL10.GL_TEXTURE_2D,
                    GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                    mSrcRect);

            ((GL11Ext) gl).glDrawTexfOES(
                    mLeft - offsetX,
                    mBottom,
                    1.0f,
                    mWidth,
                    mHeight);
        }
    }

    public int getId() {
        return mId;
    }

    public float getBottom() {
        return mBottom;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getLeft() {
        return mLeft;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setColorState(ColorState colorState) {
        // A null argument is ignored and the current state is kept.
        if (colorState != null) {
            mColorState = colorState;
        }
    }

    public Texture getTexture() {
        return mTexture;
    }

    public ColorState getColorState() {
        return mColorState;
    }

    @Override
    public int compareTo(Renderable another) {
        // Greater depth sorts first, so a sorted Layer draws it earlier; equal depths compare as
        // 0.
        if (mDepth == another.mDepth) {
            return 0;
        }
        return mDepth > another.mDepth ? -1 : 1;
    }

    /**
     * A Layer is not re-sorted here; its order changes only when addRenderable sorts again.
     */
    public void setDepth(float depth) {
        mDepth = depth;
    }

    public float getDepth() {
        return mDepth;
    }
}
