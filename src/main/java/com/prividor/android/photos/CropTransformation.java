/*
 * Produces a width x height bitmap from any source. The source is scaled uniformly until it covers
 * both dimensions, centred horizontally, placed vertically by the crop position, and drawn so that
 * the overflow falls outside the canvas.
 */
package com.prividor.android.photos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Scales an image to cover width x height and crops it to that size, keeping its top, centre or
 * bottom.
 */
public class CropTransformation extends BitmapTransformation {

    public enum CropPosition { TOP, CENTER, BOTTOM }

    private final int width;
    private final int height;
    private final CropPosition position;

    public CropTransformation(BitmapPool pool, int width, int height, CropPosition position) {
        super(pool);
        this.width = width;
        this.height = height;
        this.position = position;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // Taking the larger ratio makes the scaled image at least as large as the target in both
        // directions. For a 200x100 target and a 400x400 source, the scale is max(0.5, 0.25) =
        // 0.5, giving 200x200.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (width - scaledWidth) / 2;
        // In the 200x200-into-200x100 example, top is 0 for TOP, -50 for CENTER and -100 for
        // BOTTOM. The negative offset pushes the unwanted rows above the canvas.
        float top = position == CropPosition.TOP ? 0
                : position == CropPosition.BOTTOM ? height - scaledHeight : (height - scaledHeight) / 2;
        // Some bitmaps report no config, so ARGB_8888 is the fallback.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, config);
        }
        new Canvas(result).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        // The id holds every parameter, so crops with different settings are cached separately.
        return "CropTransformation(width=" + width + ", height=" + height + ", position=" + position + ")";
    }
}
