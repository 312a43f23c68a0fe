/*
 * Jackson-mapped pair of maps from strings to string lists, exposed under the JSON names "admin"
 * and "user". The setters store the maps as given and the getters return them as given.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;
import java.util.Map;

public class Abilities {
   private Map<String, List<String>> _admin;
   private Map<String, List<String>> _user;

   @JsonGetter("admin")
   public Map<String, List<String>> getAdminAbilities() {
      return _admin;
   }

   @JsonGetter("user")
   public Map<String, List<String>> getUserAbilities() {
      return _user;
   }

   public void setAdminAbilities(Map<String, List<String>> _admin) {
      this._admin = _admin;
   }

   public void setUserAbilities(Map<String, List<String>> _user) {
      this._user = _user;
   }
}
