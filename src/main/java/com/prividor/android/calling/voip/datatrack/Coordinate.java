package com.prividor.android.calling.voip.datatrack;

/**
 * A touch point of a motion message, as fractions of the drawing view's width and height.
 */
public class Coordinate {

    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
