/*
 * Holds one membership: its ids, name, role, admin flag, and two maps from a key to a list of
 * strings for permissions and restrictions. Instances are built through Builder, whose JSON
 * setters parse the maps with Jackson and fall back to an empty map when parsing throws.
 * permissionsJson and restrictionsJson serialize the maps back, so both can round-trip as JSON
 * strings. The has-checks treat a null map or a missing key as not granted.
 */
package app.membership;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MembershipInfo {

    private final long id;
    private final long organizationId;
    private final String name;
    private final Map<String, List<String>> permissions;
    private final Map<String, List<String>> restrictions;
    private final String role;
    private final boolean admin;

    /**
     * Fields are taken from the builder by reference, and the maps are not copied. A later change
     * to a map object handed to the builder therefore shows through in this instance.
     */
    public MembershipInfo(Builder builder) {

        this.id = builder.id;
        this.organizationId = builder.organizationId;
        this.name = builder.name;
        this.permissions = builder.permissions;
        this.restrictions = builder.restrictions;
        this.role = builder.role;
        this.admin = builder.admin;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, List<String>> getPermissions() {
        return permissions;
    }

    /**
     * A fresh ObjectMapper is created on each call. A null map serializes to the JSON text null
     * rather than {}, and only a JsonProcessingException falls back to "{}".
     */
    public String permissionsJson(){

        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(getPermissions());
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    public boolean isAdmin() {
        return admin;
    }

    public String getRole() {
        return role;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public Map<String, List<String>> getRestrictions() {
        return restrictions;
    }

    /**
     * Uses the same scheme as permissionsJson, applied to the restrictions map.
     */
    public String restrictionsJson(){

        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(getRestrictions());
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    /**
     * Returns true only when the map exists, holds the key, and that key's list contains the
     * value. For example, {"chat": ["read","write"]} with ("chat","write") gives true, while
     * ("chat","delete") or ("files","read") gives false.
     */
    public boolean hasPermission(String key, String value) {

        return permissions != null && permissions.containsKey(key) && permissions.get(key).contains(value);
    }

    /**
     * Runs the same three-step check as hasPermission, but against restrictions.
     */
    public boolean hasRestriction(String key, String value) {

        return restrictions != null && restrictions.containsKey(key) && restrictions.get(key).contains(value);
    }

    public static final class Builder {

        private long id;
        private long organizationId;
        private String name;
        private Map<String, List<String>> permissions;
        private Map<String, List<String>> restrictions;
        private String role;
        private boolean admin;

        public MembershipInfo build() {

            return new MembershipInfo(this);
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setOrganizationId(long organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * If parsing throws any exception, an empty HashMap is stored in place of the
         * restrictions. The builder is returned either way for chaining.
         */
        public Builder setRestrictionsJson(String json) {

            try {
                restrictions = new ObjectMapper().readValue(json, new TypeReference<Map<String, List<String>>>() {});
            } catch (Exception e) {

                restrictions = new HashMap<>();
            }

            return this;
        }

        public Builder setPermissions(Map<String, List<String>> permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRestrictions(Map<String, List<String>> restrictions) {
            this.restrictions = restrictions;
            return this;
        }

        public Builder setAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public Builder setRole(String role) {
            this.role = role;
            return this;
        }

        /**
         * Mirrors setRestrictionsJson for permissions. Whichever of this method and setPermissions
         * runs last decides the stored map.
         */
        public Builder setPermissionsJson(String json) {

            try {
                permissions = new ObjectMapper().readValue(json, new TypeReference<Map<String, List<String>>>() {});
            } catch (Exception e) {

                permissions = new HashMap<>();
            }

            return this;
        }
    }
}
