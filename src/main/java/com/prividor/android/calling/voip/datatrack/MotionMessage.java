package com.prividor.android.calling.voip.datatrack;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * Motion payload: an event code, a Coordinate and two view flags, serialized under the names on
 * its getters. It also inherits DataTrackMessage's type and motionMessage fields.
 */
public class MotionMessage extends DataTrackMessage {

    public int actionEvent;
    public Coordinate coordinates;
    public boolean isBackCamera;
    public boolean isSwitched;

    @JsonGetter("event")
    public int getActionEvent() {
        return actionEvent;
    }

    @JsonGetter("coordinate")
    public Coordinate getCoordinates() {
        return coordinates;
    }

    @JsonGetter("back_camera")
    public boolean getIsBackCamera() { return isBackCamera; }

    @JsonGetter("view_switched")
    public boolean getIsSwitched() { return isSwitched; }

    public void setActionEvent(final int value) {
        actionEvent = value;
    }

    public void setCoordinates(final Coordinate coordinate) {
        coordinates = coordinate;
    }

    public void setIsBackCamera(final boolean bool) { isBackCamera = bool; }

    public void setIsSwitched(final boolean bool) { isSwitched = bool; }

    /**
     * Leaves coordinates null so that Jackson can fill each field when reading a message.
     */
    public MotionMessage() {}

    /**
     * Builds a message ready to send, with a new Coordinate taken from coordX and coordY.
     * isBackCamera stays false here.
     */
    public MotionMessage(boolean viewSwitched, int event, float coordX, float coordY) {
        isSwitched = viewSwitched;
        actionEvent = event;
        coordinates = new Coordinate();
        coordinates.setX(coordX);
        coordinates.setY(coordY);
    }

}
