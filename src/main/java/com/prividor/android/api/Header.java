/*
 * Holds an image URL, subtitle and title that Jackson reads and writes under the JSON names
 * image_url, subtitle and title, with setters so Jackson or a caller can fill each field.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Header extends ResponseObject {
  String _imageUrl;
  String _subtitle;
  String _title;

  @JsonProperty("image_url")
  public String getImageUrl() {
    return _imageUrl;
  }

  @JsonProperty("subtitle")
  public String getSubtitle() {
    return _subtitle;
  }

  @JsonProperty("title")
  public String getTitle() {
    return _title;
  }

  public void setImageUrl(String imageUrl) {
    this._imageUrl = imageUrl;
  }

  public void setSubtitle(String subtitle) {
    this._subtitle = subtitle;
  }

  public void setTitle(String title) {
    this._title = title;
  }
}
