/*
 * Lets an item supply its avatar: an IconKind constant carrying a drawable resource id, plus a
 * long avatar hash.
 */
package app.util;

import com.prividor.android.R;

public interface AvatarIconSource {
  public enum IconKind {
    GROUP(R.drawable.ic_group_24dp),
    OFFICIAL_GROUP(R.drawable.ic_official_group),
    GROUP_FOLDER(R.drawable.ic_folder_black_24dp),
    BULLETIN_LIST(R.drawable.ic_format_list_bulleted_black_24dp),
    ;

    private int iconResId;

    private IconKind(int iconResId) {
      this.iconResId = iconResId;
    }

    public int getIconResId() {
      return iconResId;
    }
  }

  public IconKind getIconResource();

  public long getAvatarHash();
}
