/*
 * Describes a route: a directions URL, a static image URL, polyline strings, stops, a name and an
 * id. equals and hashCode define value equality over four of these fields, while toString prints
 * all six.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class Route extends ResponseObject {
    private String _directionsUrl;
    private List<String> _polylines;
    private String _staticImageUrl;
    private List<Stops> _stops;
    private String _name;
    private String _id;

    /**
     * Two routes are equal when the directions URL, polylines, static image URL and stops all
     * agree, with null equal to null. Name and id are not compared, so routes differing only in
     * those fields are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Route.class != o.getClass()) {
            return false;
        }

        Route route = (Route) o;

        //noinspection SimplifiableIfStatement
        if (_directionsUrl != null ? !_directionsUrl.equals(route._directionsUrl) : route._directionsUrl != null) {
            return false;
        }
        // The polylines are compared with List.equals, which goes element by element in order, so
        // the same strings in another order differ.
        if (_polylines != null ? !_polylines.equals(route._polylines) : route._polylines != null) {
            return false;
        }
        if (_staticImageUrl != null ? !_staticImageUrl.equals(route._staticImageUrl) : route._staticImageUrl != null) {
            return false;
        }
        // Stops are also compared with List.equals, so their order matters and each Stops
        // element's own equals decides.
        return _stops != null ? _stops.equals(route._stops) : route._stops == null;
    }

    @JsonGetter
    public String getDirectionsUrl() {
        return _directionsUrl;
    }

    @JsonGetter
    public String getId() {
        return _id;
    }

    @JsonGetter
    public String getName() {
        return _name;
    }

    @JsonGetter
    public List<String> getPolylines() {
        return _polylines;
    }

    @JsonGetter
    public String getStaticImageUrl() {
        return _staticImageUrl;
    }

    @JsonGetter
    public List<Stops> getStops() {
        return _stops;
    }

    /**
     * Folds in only fields that equals also compares, so routes that are equal always share a hash
     * code whatever their name or id.
     */
    @Override
    public int hashCode() {
        int result = (_directionsUrl != null ? _directionsUrl.hashCode() : 0);
        result = 31 * result + (_polylines != null ? _polylines.hashCode() : 0);
        result = 31 * result + (_stops != null ? _stops.hashCode() : 0);
        result = 31 * result + (_staticImageUrl != null ? _staticImageUrl.hashCode() : 0);
        result = 31 * result + (_directionsUrl != null ? _directionsUrl.hashCode() : 0);
        return result;
    }

    public void setDirectionsUrl(String directionsUrl) {
        this._directionsUrl = directionsUrl;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setPolylines(List<String> polylines) {
        this._polylines = polylines;
    }

    public void setStaticImageUrl(String staticImageUrl) {
        this._staticImageUrl = staticImageUrl;
    }

    public void setStops(List<Stops> stops) {
        this._stops = stops;
    }

    /**
     * String concatenation prints null fields as the literal null.
     */
    @Override
    public String toString() {
        return "Route{" +
                "_directionsUrl='" + _directionsUrl + '\'' +
                ", _polylines=" + _polylines +
                ", _staticImageUrl='" + _staticImageUrl + '\'' +
                ", _stops=" + _stops +
                ",_name=" + _name + '\'' +
                ",_id=" + _id +
                '}';
    }
}
