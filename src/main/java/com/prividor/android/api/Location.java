/*
 * Models a map location as a two-element coordinate list, latitude then longitude, plus a span,
 * and compares locations by value. getLatitude and getLongitude read positions 0 and 1, setLatLng
 * writes them, and equals and hashCode both use the list and the span so equal locations hash
 * alike.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.ArrayList;
import java.util.List;

import app.core.util.Lists;

public class Location extends ResponseObject {

  private List<Double> _coordinates;
  private Double _span;

  public Location() {}

  /**
   * Copies references only: the new Location shares the other's coordinate list, so a later
   * setLatLng on either one changes both.
   */
  public Location(Location location) {
    _coordinates = location.getCoordinates();
    _span = location.getSpan();
  }

  public Location(double latitude, double longitude, double span) {
    _coordinates = Lists.newArrayList(new Double[] {latitude, longitude});
    _span = span;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Location)) {
      return false;
    }

    Location location = (Location) o;

    if (_coordinates != null ? !_coordinates.equals(location._coordinates)
        : location._coordinates != null) {
      return false;
    }
    if (_span != null ? !_span.equals(location._span) : location._span != null) {
      return false;
    }

    return true;
  }

  @JsonGetter
  public List<Double> getCoordinates() {
    return _coordinates;
  }

  public Double getLatitude() {
    // Null unless the list holds exactly two entries, so a list of one or three values yields no
    // latitude.
    if ((_coordinates != null) && (_coordinates.size() == 2)) {
      return _coordinates.get(0);
    }
    return null;
  }

  public Double getLongitude() {
    if ((_coordinates != null) && (_coordinates.size() == 2)) {
      return _coordinates.get(1);
    }
    return null;
  }

  @JsonGetter
  public Double getSpan() {
    return _span;
  }

  @Override
  public int hashCode() {
    int result = _coordinates != null ? _coordinates.hashCode() : 0;
    result = 31 * result + (_span != null ? _span.hashCode() : 0);
    return result;
  }

  public void setCoordinates(List<Double> coordinates) {
    _coordinates = coordinates;
  }

  /**
   * A null list is replaced by a new two-element one; a shorter list is first padded with nulls,
   * so [5.0] becomes [5.0, null] before both slots are overwritten with lat and lng.
   */
  public void setLatLng(Double lat, Double lng) {
    if (_coordinates == null) {
      _coordinates = new ArrayList<>();
      _coordinates.add(lat);
      _coordinates.add(lng);
    } else {
      while (_coordinates.size() < 2) {
        _coordinates.add(null);
      }
      _coordinates.set(0, lat);
      _coordinates.set(1, lng);
    }
  }

  public void setSpan(Double span) {
    _span = span;
  }

  @Override
  public String toString() {
    return "Location{" +
        "_coordinates=" + _coordinates +
        ", _span=" + _span +
        '}';
  }
}
