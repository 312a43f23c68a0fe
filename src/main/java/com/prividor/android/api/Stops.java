/*
 * Describes a stop with a start string, a label, a name and a latitude/longitude pair, serialized
 * through Jackson getters. Equality and hashing compare stops by place and labels and ignore the
 * start value.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Stops extends ResponseObject {
    private String _start;
    private String _label;
    private Double _latitude;
    private Double _longitude;
    private String _name;

    public Stops() {

    }

    @JsonGetter
    public String getStart() { return _start; }

    @JsonGetter
    public String getLabel() {
        return _label;
    }

    @JsonGetter
    public Double getLatitude() {
        return _latitude;
    }

    @JsonGetter
    public Double getLongitude() {
        return _longitude;
    }

    @JsonGetter
    public String getName() { return _name; }

    public void setStart(String start) { _start = start; }

    public void setLabel(String label) {
        _label = label;
    }

    public void setLatitude(Double latitude) {
        _latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        _longitude = longitude;
    }

    public void setName(String name) { _name = name; }


    // Label, name and coordinates are compared
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stops)) return false;

        Stops stops = (Stops) o;

        // A null field matches only a null field on the other side. _start is never compared.
        if (_label != null ? !_label.equals(stops._label) : stops._label != null) return false;
        if (_name != null ? !_name.equals(stops._name) : stops._name != null) return false;
        // Double.equals compares bit patterns, so NaN equals NaN but 0.0 does not equal -0.0;
        // coordinates must match exactly, with no tolerance.
        if (_latitude != null ? !_latitude.equals(stops._latitude) : stops._latitude != null) return false;
        if (_longitude != null ? !_longitude.equals(stops._longitude) : stops._longitude != null) return false;

        return true;
    }

    /**
     * Hashes latitude, longitude and label but not name; this stays consistent with equals because
     * any two equal stops share those three fields. Each null field contributes 0, so a stop with
     * all fields null hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = _latitude != null ? _latitude.hashCode() : 0;
        result = 31 * result + (_longitude != null ? _longitude.hashCode() : 0);
        result = 31 * result + (_label != null ? _label.hashCode() : 0);
        return result;
    }
    /**
     * Prints every field, including _start, which equals ignores.
     */
    @Override
    public String toString() {
        return "Route{" +
                "_label=" + _label +
                "_latitude=" + _latitude +
                ",_longitude=" + _longitude +
                ", _name=" + _name +
                ",_start=" + _start +
                "}";
    }

}
