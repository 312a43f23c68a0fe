/*
 * Attachment metadata in API responses: an id, a name, a content type, URLs for the content,
 * preview and thumbnail, an MD5 value and a file slug. Jackson names most properties from the
 * getters. The MD5 and slug getters set snake_case names and are always included. The no-arg
 * constructor leaves id at 0 and every string null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

public class Attachments extends ResponseObject {
   private int _id;
   private String _name;
   private String _contentType;
   private String _contentUrl;
   private String _previewUrl;
   private String _thumbnailUrl;
   private String _contentMd5;
   private String _fileSlug;

   public Attachments() {
   }

   /**
    * Assigns all eight fields in parameter order with no checks.
    */
   public Attachments(int id, String name, String contentType, String contentUrl,
                      String previewUrl, String thumbnailUrl, String contentMd5,
                      String fileSlug) {
      _id = id;
      _name = name;
      _contentType = contentType;
      _contentUrl = contentUrl;
      _previewUrl = previewUrl;
      _thumbnailUrl = thumbnailUrl;
      _contentMd5 = contentMd5;
      _fileSlug = fileSlug;
   }

   /**
    * Include.ALWAYS writes content_md5 even when it is null, taking precedence over broader
    * inclusion settings for this property.
    */
   @JsonGetter("content_md5")
   @JsonInclude(JsonInclude.Include.ALWAYS)
   public String getContentMd5() {
      return _contentMd5;
   }

   @JsonGetter
   public String getContentType() {
      return _contentType;
   }

   @JsonGetter
   public String getContentUrl() {
      return _contentUrl;
   }

   /**
    * Like content_md5, file_slug is written even when null.
    */
   @JsonGetter("file_slug")
   @JsonInclude(JsonInclude.Include.ALWAYS)
   public String getFileSlug() {
      return _fileSlug;
   }

   @JsonGetter
   public int getId() {
      return _id;
   }

   @JsonGetter
   public String getName() {
      return _name;
   }

   @JsonGetter
   public String getPreviewUrl() {
      return _previewUrl;
   }

   @JsonGetter
   public String getThumbnailUrl() {
      return _thumbnailUrl;
   }


   public void setContentMd5(String contentMd5) {
      _contentMd5 = contentMd5;
   }

   public void setContentType(String contentType) {
      _contentType = contentType;
   }

   public void setContentUrl(String contentUrl) {
      _contentUrl = contentUrl;
   }

   public void setFileSlug(String fileSlug) {
      _fileSlug = fileSlug;
   }

   public void setId(int id) {
      _id = id;
   }

   public void setName(String name) {
      _name = name;
   }

   public void setPreviewUrl(String previewUrl) {
      _previewUrl = previewUrl;
   }

   public void setThumbnailUrl(String thumbnailUrl) {
      _thumbnailUrl = thumbnailUrl;
   }
}
