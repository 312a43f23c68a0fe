/*
 * Replaces the account's primary contact avatar from an image Uri on a background thread. execute
 * downloads a remote image into a cache file when remoteUri is set. It then calls uploadAvatar,
 * which sends the bytes as content, points the avatar at the returned content MD5, saves the
 * updated contact and writes the image to the disk cache. A failure shows a toast through onError.
 * onFinish clears the profile-photo busy flag, posts AvatarUploadFinishedEvent and may delete the
 * local file.
 */
package app.tasks;

import android.net.Uri;

import com.prividor.android.R;
import com.prividor.android.api.ContentResponseEnvelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.photos.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import app.core.AccountManager;
import app.core.AppLogger;
import app.media.error.AvatarUploadFinishedEvent;
import app.util.FileCache;
import app.util.MediaUriResolver;
import app.model2.Contact;
import app.core.util.Lists;
import app.streams.UrlResources;

public class UpdateAvatarTask extends BaseTask {

    private static final String logTag = UpdateAvatarTask.class.getSimpleName();

    /**
     * When true, onFinish deletes the file at avatarUri's path, whether the upload succeeded or
     * failed.
     */
    private final boolean deleteTempFile;
    /**
     * Not final, because downloadAvatar replaces it with the downloaded cache file, which later
     * steps then read.
     */
    private Uri avatarUri;
    private final URI remoteUri;
    private AccountManager account = AccountManager.getInstance();

    private UpdateAvatarTask(Uri localUri, URI remoteUri, boolean deleteTempFile) {
        this.avatarUri = localUri;
        this.remoteUri = remoteUri;
        this.deleteTempFile = deleteTempFile;
    }

    /**
     * This factory passes a null remoteUri, so execute skips downloadAvatar and uploads the local
     * Uri directly.
     */
    public static UpdateAvatarTask create(Uri localUri, boolean deleteTempFile) {
        return new UpdateAvatarTask(localUri, null, deleteTempFile);
    }

    private void downloadAvatar() throws IOException {
        final FileCache fileCache = FileCache.getInstance();
        final File f = fileCache.createCacheFileOrNull(".jpg");

        // No cache file could be made, so avatarUri stays unchanged and the upload goes ahead with
        // it.
        if (f == null) {
            return;
        }

        UrlResources.copy(remoteUri.toURL(), new FileOutputStream(f));
        avatarUri = Uri.fromFile(f);
    }

    private void uploadAvatar() throws FileNotFoundException, ApiException {
        final String contentType = MediaUriResolver.getInstance().getMimeType(avatarUri);
        final ContentResponseEnvelope responseEnvelope = SendMessageTask.uploadContent(avatarUri, contentType);
        final Contact contact = Contact.fromTalker(account.getApiClient()
                .updatePrimaryContactAvatar(responseEnvelope.getContentMd5()).getTalker());
        account.requireAccountData().saveContacts(Lists.asList(contact));
        final InputStream inputStream = MediaUriResolver.getInstance().openInputStream(avatarUri);
        ImageLoader.getInstance().getImageCache()
                .writeToDiskCache(contact.getAvatarUrl() + "-256x256", inputStream);
    }

    @Override
    protected void execute() throws Exception {
        if (remoteUri != null) {
            downloadAvatar();
        }

        uploadAvatar();
    }

    @Override
    protected void onError(Exception e) {
        account.showToastResource(R.string.profile_photo_error);
    }

    @Override
    protected void onFinish() {
        // The busy flag is cleared and AvatarUploadFinishedEvent posted on every outcome, since BaseTask calls
        // onFinish exactly once.
        account.setProfilePhotoBusy(false);
        account.getEventBus().post(new AvatarUploadFinishedEvent());

        if (deleteTempFile) {
            try {
                new File(avatarUri.getPath()).delete();
            } catch (Exception e) {
                AppLogger.logError(logTag, "Unable to delete avatar temp file: " + avatarUri, e);
            }
        }
    }
}
