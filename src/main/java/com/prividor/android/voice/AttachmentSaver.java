package com.prividor.android.voice;

import android.net.Uri;

import java.util.concurrent.Callable;

import rx.Single;
import rx.exceptions.Exceptions;

import app.core.AccountManager;
import app.model2.ConversationInfo;
import com.prividor.android.photos.ImageService;

class AttachmentSaver {

  private AccountManager app;

  /**
   * Nothing is sent until the Single is subscribed. It emits true on success. Any exception from
   * creating the source or sending is delivered as an error through Exceptions.propagate.
   */
  Single<Boolean> saveAttachment(final ConversationInfo conversation, final Uri uri) {
    return Single.fromCallable(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        try {
          ImageService.ImageSource source = getApp().getPhotoManager().createAudioSource(uri);

          // send the source
          getApp().sendVideoMessage(conversation, source, 0L);

          return true;
        } catch (Exception ex) {
          throw Exceptions.propagate(ex);
        }
      }
    });
  }

  /**
   * Fetches the AccountManager singleton on first use and caches it.
   */
  private AccountManager getApp() {
    if (app == null) {
      app = AccountManager.getInstance();
    }
    return app;
  }
}
