/*
 * Edits the signed-in user's profile through EditProfileActivity and checks that each change
 * reaches the stub API server. The helpers open the screen from the Settings page, wait until a
 * step fragment with a given tag is resumed, and pick an item in the avatar dialog while returning
 * any activity started for a result. One test saves a trimmed name, then picks, crops and uploads
 * a generated image, and finally removes it. The other enters a phone number, checks the length
 * validation, confirms first with a wrong code and then the right one, and deletes the number.
 * Each wait relies on the activity showing the step fragments in that order.
 */
package com.prividor.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.api.ApiServer;

/** Jobs 56 and 57: the profile's name, photo and phone number, edited from Settings. */
public class ProfileTest extends AppTestBase {

    /**
     * Follows the user's path: the page at index 4, then its edit profile row; launchNext returns
     * the activity that the click started.
     */
    private EditProfileActivity openFromSettings() {
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        waitUntil(() -> inbox.findViewById(R.id.recent_tab_edit_profile) != null);
        inbox.findViewById(R.id.recent_tab_edit_profile).performClick();
        return (EditProfileActivity) launchNext();
    }

    private static void waitForStep(EditProfileActivity edit, String tag) {
        waitUntil(() -> {
            shadowOf(edit.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets the steps' animations run
            Fragment f = edit.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment that has only been added is not enough; isResumed means its views are
            // ready to take clicks.
            return f != null && f.isResumed();
        });
    }

    /** Picks the avatar dialog's item and returns the request the app started, if any. */
    private static ShadowActivity.IntentForResult chooseAvatarItem(EditProfileActivity edit, int item) {
        // The photo row must show the change avatar text before it is tapped.
        assertTrue(texts(edit.findViewById(R.id.edit_profile_profile_photo_container)).contains(edit.getString(R.string.change_avatar_title)));
        edit.findViewById(R.id.edit_profile_profile_photo_container).performClick();
        waitUntil(() -> edit.getSupportFragmentManager().findFragmentByTag(ChangeAvatarDialogFragment.TAG) != null);
        ChangeAvatarDialogFragment dialog =
                (ChangeAvatarDialogFragment) edit.getSupportFragmentManager().findFragmentByTag(ChangeAvatarDialogFragment.TAG);
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, item, item);
        // Idling lets the dialog's click handler start its activity before the started one is
        // read; the result is null if nothing was started.
        shadowOf(edit.getMainLooper()).idle();
        return shadowOf(edit).getNextStartedActivityForResult();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked picture is scaled to the crop view as drawn
    public void nameAndPhotoReachTheServer() throws Exception {
        signIn(ME);
        EditProfileActivity edit = openFromSettings();
        waitForStep(edit, EditProfileFragment.TAG);
        ((EditText) edit.findViewById(R.id.editProfile_firstName)).setText(" Anna ");
        ((EditText) edit.findViewById(R.id.editProfile_lastName)).setText("Lind");
        // Saving finishes the screen, and the server must hold the names with the spaces around
        // the first name trimmed.
        edit.findViewById(R.id.toolbar_save_menu_item).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("Anna", ApiServer.talker(ME).path("first_name").asText());
        assertEquals("Lind", ApiServer.talker(ME).path("last_name").asText());

        // a picked image, cropped, becomes the avatar: the part that the crop box shows, a blue square in a red rim
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 100 by 200 red bitmap gets a 60 by 60 blue square at x 20 to 79 and y 70 to 129, so
        // the square is centred: 20 + 30 = 50 = 100 / 2 and 70 + 30 = 100 = 200 / 2.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        int[] blue = new int[60 * 60];
        java.util.Arrays.fill(blue, Color.BLUE);
        // setPixels takes offset 0, stride 60 (one row of the array), x 20, y 70, width 60 and
        // height 60.
        bitmap.setPixels(blue, 0, 60, 20, 70, 60, 60);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For the photo part, a fresh screen is launched straight from its intent, not through
        // Settings.
        edit = launch(EditProfileActivity.class, EditProfileActivity.createIntent(app));
        // Item 1 of the avatar dialog must start the document picker; item 2 is used further down
        // to remove the photo.
        ShadowActivity.IntentForResult pick = chooseAvatarItem(edit, 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picker's answer is supplied as the file URI; the screen then asks the crop activity
        // for a result, and the test launches that activity by hand from the request.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        EditProfilePhotoActivity photo = launch(EditProfilePhotoActivity.class, crop.intent);
        // The confirm button becomes enabled once the crop screen has the picture.
        waitUntil(() -> photo.getConfirmButton().isEnabled());
        shadowOf(photo.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the picture out
        photo.getConfirmButton().performClick();
        waitUntil(() -> ApiServer.talker(ME).has("avatar_url"));
        // Everything up to the last slash of the avatar URL is removed, and the rest is the key of
        // the stored bytes on the server.
        String md5 = ApiServer.talker(ME).get("avatar_url").asText().replaceAll(".*/", "");
        Bitmap stored = android.graphics.BitmapFactory.decodeByteArray(ApiServer.content(md5), 0, ApiServer.content(md5).length);
        // The avatar must be square, blue at the quarter, half and three-quarter points of its
        // diagonal, and red two pixels in from both ends, e.g. for size 200, blue at 50, 100 and
        // 150 and red at 2 and 197.
        assertEquals(stored.getWidth(), stored.getHeight());
        int size = stored.getWidth();
        for (int at : new int[] {size / 4, size / 2, size * 3 / 4}) {
            assertTrue(Color.blue(stored.getPixel(at, at)) > 200 && Color.red(stored.getPixel(at, at)) < 50);
        }
        for (int at : new int[] {2, size - 3}) {
            assertTrue(Color.red(stored.getPixel(at, at)) > 200 && Color.blue(stored.getPixel(at, at)) < 50);
        }

        // and is removed again
        waitUntil(() -> !account().isProfilePhotoBusy());
        edit = launch(EditProfileActivity.class, EditProfileActivity.createIntent(app));
        // Item 2 removes the avatar, and the server's avatar_url field must disappear.
        chooseAvatarItem(edit, 2);
        waitUntil(() -> !ApiServer.talker(ME).has("avatar_url"));
    }

    @Test
    public void phoneNumberAddedConfirmedWithTheCodeAndDeleted() {
        signIn(ME);
        EditProfileActivity edit = launch(EditProfileActivity.class, EditProfileActivity.createIntent(app));
        waitForStep(edit, EditProfileFragment.TAG);
        // The phone row must offer the edit number action before it is tapped.
        assertTrue(texts(edit.findViewById(R.id.edit_profile_phone_container)).contains(edit.getString(R.string.edit_profile_edit_number)));
        edit.findViewById(R.id.edit_profile_phone_container).performClick();
        waitForStep(edit, EnterPhoneNumberFragment.TAG);
        // The country code starts as +1, which the length checks below are judged against.
        assertEquals("+1", ((TextView) edit.findViewById(R.id.editCountryCode)).getText().toString());
        EditText number = edit.findViewById(R.id.editPhoneNumber);
        // libphonenumber refuses numbers too short or too long for the country
        number.setText("41");
        // Two digits are too short and fifteen too long; 4155550123 has ten digits, a valid length
        // for +1, and it enables the button.
        assertFalse(edit.findViewById(R.id.verifyButton).isEnabled());
        number.setText("415555012345678");
        assertFalse(edit.findViewById(R.id.verifyButton).isEnabled());
        number.setText("4155550123");
        assertTrue(edit.findViewById(R.id.verifyButton).isEnabled());
        edit.findViewById(R.id.verifyButton).performClick();
        // Confirming the alert's positive button sends the number, after which the server holds a
        // code for the user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForStep(edit, PhoneNumberConfirmationFragment.TAG);
        assertTrue(ApiServer.phoneCodeFor(ME) != null);
        // Choosing manual entry is what shows the code field.
        edit.findViewById(R.id.enterCodeManuallyLink).performClick();
        EditText code = edit.findViewById(R.id.codeField);
        // a wrong code is refused: the field empties for another try
        code.setText(ApiServer.phoneCodeFor(ME).equals("0000") ? "1111" : "0000");
        waitUntil(() -> code.isEnabled() && code.length() == 0);
        assertEquals(app.getString(R.string.verification_invalid_token_message), ShadowToast.getTextOfLatestToast());
        // No number is stored until the right code is entered.
        assertEquals(null, ApiServer.phoneNumberOf(ME));
        code.setText(ApiServer.phoneCodeFor(ME));
        waitUntil(() -> "+14155550123".equals(ApiServer.phoneNumberOf(ME)));
        waitForStep(edit, EditProfileFragment.TAG);
        // The confirmed number is stored in +1 form and shown in national format: +14155550123
        // becomes (415) 555-0123.
        assertEquals("(415) 555-0123", ((TextView) edit.findViewById(R.id.textProfile_phonenumber)).getText().toString());

        edit.findViewById(R.id.edit_profile_phone_container).performClick();
        // Once a number exists, tapping the row opens a list dialog; item 1 deletes the number on
        // the server and empties the shown text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> ApiServer.phoneNumberOf(ME) == null);
        waitUntil(() -> ((TextView) edit.findViewById(R.id.textProfile_phonenumber)).getText().length() == 0);
    }
}
