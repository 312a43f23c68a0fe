package com.prividor.android.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

// Clears a circular "frame" over the displayed image
public class EditProfilePhotoMask extends View {
    Paint paint;

    public EditProfilePhotoMask(Context context) {
        super(context);
        initPaint();
    }

    public EditProfilePhotoMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public EditProfilePhotoMask(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        // configure the paint used to clear the circle
        if (paint == null) {
            paint = new Paint();
            // CLEAR makes the circle's pixels transparent, so the image beneath this view shows
            // through.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setAntiAlias(true);
            // An own layer keeps CLEAR to this view's pixels; without one a hardware-accelerated
            // window is cleared through to black.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // clear a centered circle with 90% of the smaller half-dimension as radius
        float w = (float) canvas.getWidth();
        float h = (float) canvas.getHeight();
        // Example: a 1000x1600 canvas gives minDim 500 and radius 450. That is a 900-wide circle,
        // the same width as the activity's 90% crop square in a view of the same size.
        float minDim = Math.min(w / 2, h / 2);
        float maxRad = minDim * 0.9f;
        canvas.drawCircle(w / 2, h / 2, maxRad, paint);
        super.onDraw(canvas);
    }

}
