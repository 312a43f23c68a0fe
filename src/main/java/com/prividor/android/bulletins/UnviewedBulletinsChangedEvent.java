/*
 * Has no fields. Posting it makes an attached BulletinListPresenter refresh its view.
 */
package com.prividor.android.bulletins;

public class UnviewedBulletinsChangedEvent {
}
