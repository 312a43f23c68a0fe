package com.prividor.android.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.renderscript.RenderScript;

/**
 * Draws a blurred, lightly dimmed copy of another view over it. The blur is a downscale of the
 * view followed by a filtered upscale; nothing is drawn once the shared RenderScript context is
 * destroyed.
 */
public class BlurringView extends View {
    private static final int DOWNSAMPLE = 8;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View blurredView;
    private RenderScript renderScript;

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View view) {
        blurredView = view;
    }

    public void setRenderScript(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView == null || renderScript == null || renderScript.getApplicationContext() == null
                || blurredView.getWidth() < DOWNSAMPLE || blurredView.getHeight() < DOWNSAMPLE) {
            return;
        }
        Bitmap small = Bitmap.createBitmap(blurredView.getWidth() / DOWNSAMPLE, blurredView.getHeight() / DOWNSAMPLE, Bitmap.Config.ARGB_8888);
        Canvas smallCanvas = new Canvas(small);
        smallCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
        blurredView.draw(smallCanvas);
        canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        canvas.drawColor(Color.argb(0x40, 0xff, 0xff, 0xff));
        small.recycle();
    }
}
