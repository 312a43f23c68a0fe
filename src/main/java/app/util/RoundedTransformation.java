/*
 * A Glide bitmap transformation that redraws the source into a bitmap of the same size, inset by
 * margin on every side. The top two corners are rounded with the given radius and the bottom
 * corners are square. The output bitmap comes from Glide's BitmapPool when one of matching size is
 * free.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

public class RoundedTransformation implements Transformation<Bitmap> {
    @Override
    public String getId() {
        // Every parameter is part of the id, so instances configured differently get distinct ids
        // for Glide's cache.
        return "RoundedTransformation(radius=" + this.radius + ", margin=" + this.margin + ", diameter=" + this.diameter + ")";
    }

    private com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool;
    private int radius;
    private int diameter;
    private int margin;

    public RoundedTransformation(Context context, int radius, int margin) {
        this(Glide.get(context).getBitmapPool(), radius, margin);
    }

    public RoundedTransformation(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool lBitmapPool, int lRadius, int lMargin) {
        this.bitmapPool = lBitmapPool;
        this.radius = lRadius;
        this.diameter = lRadius * 2;
        this.margin = lMargin;
    }

    private void drawRoundedRect(Canvas canvas, Paint paint, float width, float height) {
        // The rounded rect is one diameter tall, and the plain rect drawn from margin + radius
        // down covers its lower corners. With radius 8, margin 4 and a 100×60 source, the rects
        // are (4,4)-(96,20) and (4,12)-(96,56).
        RectF rectF = new RectF(margin, margin, width, margin + diameter);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        canvas.drawRect(new RectF(margin, margin + radius, width, height), paint);
    }

    private void drawInset(Canvas canvas, Paint paint, float width, float height) {
        drawRoundedRect(canvas, paint, width - margin, height - margin);
    }

    @Override
    public com.bumptech.glide.load.engine.Resource<Bitmap> transform(com.bumptech.glide.load.engine.Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        int width = source.getWidth();
        int height = source.getHeight();

        // Reuses a pooled ARG_8888 bitmap of the source size when available and creates one only
        // otherwise.
        Bitmap result = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);

        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        drawInset(canvas, paint, width, height);

        // Wrapping the result with the pool lets Glide return the bitmap to that pool once the
        // resource is released.
        return com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(result, bitmapPool);
    }
}
