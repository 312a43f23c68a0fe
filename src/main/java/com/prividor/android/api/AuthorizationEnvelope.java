/*
 * Envelope that wraps a single Authorization. The constructors pass status and meta to the
 * Envelope superclass, and toString appends the superclass's string to this class's own.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class AuthorizationEnvelope extends Envelope {
   private Authorization _authorization;

   public AuthorizationEnvelope() {
   }

   public AuthorizationEnvelope(Authorization authorization) {
      _authorization = authorization;
   }

   public AuthorizationEnvelope(int status, Authorization authorization) {
      super(status);
      _authorization = authorization;
   }

   /**
    * Leaves the authorization null and sets only the inherited status and meta.
    */
   public AuthorizationEnvelope(int status, Meta meta) {
      super(status, meta);
   }

   @JsonGetter
   public Authorization getAuthorization() {
      return _authorization;
   }

   public void setAuthorization(Authorization authorization) {
      _authorization = authorization;
   }

   @Override
   public String toString() {
      return "AuthorizationEnvelope{" +
              "_authorization=" + _authorization +
                      "} " + super.toString();
   }
}
