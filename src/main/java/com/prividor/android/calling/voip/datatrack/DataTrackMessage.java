/*
 * Jackson-mapped message sent over a call's data track, holding a type number and an optional
 * motion payload.
 */
package com.prividor.android.calling.voip.datatrack;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Fields of any visibility are auto-detected, and the annotated getters set the JSON names, such
 * as "motion_message".
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class DataTrackMessage {
    public MotionMessage motionMessage;
    public int type;

    @JsonGetter("motion_message")
    public MotionMessage getMotionMessage() {
        return motionMessage;
    }

    @JsonGetter("type")
    @JsonIgnore
    public int getType() {
        return type;
    }

    public void setMotionMessage(MotionMessage message) {
        motionMessage = message;
    }

    public void setType(int type) {
        this.type = type;
    }

}
