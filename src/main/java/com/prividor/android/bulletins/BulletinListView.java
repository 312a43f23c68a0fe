/*
 * The callbacks a list screen receives from BulletinListPresenter.
 */
package com.prividor.android.bulletins;

public interface BulletinListView<T> {

  void onLoaded(T entries);
  void onAppended(T entries);
  void onEmpty();
  void onLastPageReached();
  void refresh();

}
