/*
 * Supplies initials, a colour hash and an image URL for binding an avatar.
 */
package app.util;

public interface Avatar {

    String getInitials();

    long getAvatarHash();

    String getAvatarUrl();
}
