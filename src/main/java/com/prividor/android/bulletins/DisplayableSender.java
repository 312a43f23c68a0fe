/*
 * A sender with a display name and an avatar handler of type T that can be written to a Parcel.
 */
package com.prividor.android.bulletins;

import android.os.Parcelable;

public interface DisplayableSender<T> extends Parcelable {

  String getDisplayName();

  T getAvatarHandler();

}
