/*
 * Holds one organization membership from the API: abilities, the organization, the admin type and
 * whether admin scope covers the organization. isAdmin derives admin status from the admin ability
 * list, and membershipInfo copies these fields into an app-level MembershipInfo.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import app.membership.MembershipInfo;

public class Membership extends ResponseObject {

  private Abilities _abilities;
  private Organization _organization;
  private String _adminType;
  /**
   * A primitive, so it reads false when the JSON leaves it out.
   */
  private boolean _adminScopeOrganization;

  @JsonGetter
  public Abilities getAbilities() {
    return _abilities;
  }

  @JsonGetter
  public boolean getAdminScopeOrganization() {
    return _adminScopeOrganization;
  }

  @JsonGetter
  public String getAdminType() {
    return _adminType;
  }

  @JsonGetter
  public Organization getOrganization() {
    return _organization;
  }

  /**
   * True only when abilities exist and their admin ability list is non-null and non-empty; admin
   * type and admin scope play no part.
   */
  public boolean isAdmin() {
    return getAbilities() != null && getAbilities().getAdminAbilities() != null
        && !getAbilities().getAdminAbilities().isEmpty();
  }

  /**
   * Expects organization and abilities to be set; if either is null this throws
   * NullPointerException.
   */
  public MembershipInfo membershipInfo() {
    MembershipInfo.Builder builder = MembershipInfo.builder();
    builder.setName(getOrganization().getName());
    builder.setOrganizationId(getOrganization().getId());
    builder.setPermissions(getAbilities().getAdminAbilities());
    builder.setRestrictions(getAbilities().getUserAbilities());
    builder.setRole(getAdminType());
    builder.setAdmin(getAdminScopeOrganization());
    return builder.build();
  }

  public void setAbilities(Abilities _abilities) {
    this._abilities = _abilities;
  }

  /**
   * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
   */
  public void setAdminScopeOrganization(Boolean adminScopeOrganization) {
    _adminScopeOrganization = adminScopeOrganization;
  }

  public void setAdminType(String adminType) {
    _adminType = adminType;
  }

  public void setOrganization(Organization _organization) {
    this._organization = _organization;
  }
}
