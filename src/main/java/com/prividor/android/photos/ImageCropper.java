/*
 * Draws the dimmed surround and white outline of a crop rectangle. It adds itself to the image
 * view's overlay, and each setCropRect call copies the rectangle and redraws it there.
 */
package com.prividor.android.photos;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Marks the crop area on an image view: the view is dimmed outside the crop rect and the rect is
 * outlined. It is drawn in the view's overlay, above the image.
 */
public class ImageCropper extends Drawable {
    private final RectF cropRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageCropper(ImageView imageView) {
        // Bounds are fixed at the view's size when the cropper is created, so the view should
        // already be laid out. A width or height of 0 would leave nothing to dim.
        setBounds(0, 0, imageView.getWidth(), imageView.getHeight());
        // A 2dp stroke, converted to pixels with the screen density.
        paint.setStrokeWidth(2 * imageView.getResources().getDisplayMetrics().density);
        imageView.getOverlay().add(this);
    }

    public void setCropRect(RectF rect) {
        cropRect.set(rect);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Path outside = new Path();
        // With the even-odd rule, the area covered by both rectangles is treated as outside the
        // path. Only the region around the crop rectangle gets filled.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(new RectF(getBounds()), Path.Direction.CW);
        outside.addRect(cropRect, Path.Direction.CW);
        // One paint serves both the fill and the outline passes, so its style and colour are set
        // again before each pass.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x99, 0, 0, 0));
        canvas.drawPath(outside, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(cropRect, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the dimming is only partly opaque and the crop area
        // stays clear.
        return PixelFormat.TRANSLUCENT;
    }
}
