package com.prividor.android.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.photos.ImageCropper;
import com.prividor.android.photos.ImageLoader;

import java.io.File;

import app.core.AccountManager;
import app.core.AppLogger;
import app.util.FileCache;

/**
 * Shows the picked image under a fixed square crop area and returns the cropped file's uri.
 * Confirm stays disabled until the image has loaded and cropRect exists, so cropAndSaveBitmap
 * never runs with a null crop rect.
 */
public class EditProfilePhotoActivity extends androidx.appcompat.app.AppCompatActivity {

    private ImageCropper cropper;
    private RectF cropRect;
    private int imageOrigin;

    @BindView(R.id.profile_photo_button_confirm)
    Button _confirmButton;

    @BindView(R.id.profile_photo_button_cancel)
    Button profile_photo_button_cancel;

    private void setupActionBar() {
        // use custom action bar view
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        // clicking the custom view closes the activity
        final View view = View.inflate(this, R.layout.profile_photo_action_bar, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // show the custom view in the action bar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    private void updateButtons() {
        // 11: image comes from the camera
        if (imageOrigin == 11) {
            profile_photo_button_cancel.setText(R.string.profile_photo_button_cancel_camera);
            _confirmButton.setText(R.string.profile_photo_button_confirm_camera);
        }

        // This runs after loadPhoto, but the load only starts from a layout callback that fires
        // after onCreate returns. So this disable always comes before the enable in
        // onLoadCompleted.
        _confirmButton.setEnabled(false);
    }


    private void loadPhoto() {
        final ImageView imageView = getPhotoImageView();
        final Uri imageUri = getIntent().getData();

        final ImageLoader.EmptyListener listener = new ImageLoader.EmptyListener() {
            @Override
            public void onLoadCompleted(String uri, ImageView image, Drawable loadedDrawable, ImageLoader.LoadedFrom from) {
                // hide progress indicator
                getProgressBar().setVisibility(View.GONE);
                // the picture covers the view, so the crop rect below lies on it and shows what is cropped
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // centered square crop rect of 90% of the view width
                int w = imageView.getWidth();
                int h = imageView.getHeight();

                // Example: a 1000x1600 view gives w90 = 900, margX = 50, margY = 350 and the rect
                // (50, 350, 950, 1250), a 900x900 square. If the view is shorter than w90, margY
                // is negative and the rect reaches past the top and bottom.
                float w90 = (float)w * 0.9f;
                float margY = (h - w90) / 2f;
                float margX = (w - w90) / 2f;

                cropRect = new RectF(margX, margY, w - margX, h - margY);

                // create the cropper and draw the initial crop-rect
                cropper = new ImageCropper(imageView);
                cropper.setCropRect(cropRect);

                // Enabling only here ties the confirm button to a ready cropRect and cropper.
                getConfirmButton().setEnabled(true);
            }

            @Override
            public void onLoadCancelled(String uri, ImageView image) {
                // A cancelled load closes the activity without setting a result.
                AccountManager.getInstance().showToastResource(R.string.error_photo_unable_to_load);
                finish();
            }
        };

        // when the layout pass completes, load the photo - we need to know the final size of the imageView
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Removing the listener first means display is called once, even if layout runs again.
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // unwire this callback
                imageView.removeOnLayoutChangeListener(this);

                // display the photo
                ImageLoader.getInstance().display(imageView, imageUri.toString(), "image/jpeg", new ImageLoader.ConfigurableDisplayCallback(), listener);
            }
        });
    }


    private ImageView getPhotoImageView()   {  return findViewById(R.id.profile_photo_image);  }

    private View getProgressBar()   {  return findViewById(R.id.profile_photo_progress_bar);  }


    public Button getConfirmButton()    {  return _confirmButton;  }

    /**
     * Each call crops and writes a new file. It returns null when the view has no drawable.
     */
    protected Uri getCurrentImageUri() {
        Drawable drawableImage = getPhotoImageView().getDrawable();
        return getUriFromDrawable(drawableImage);
    }


    /// user clicked one of our buttons

    @OnClick(R.id.profile_photo_button_cancel)
    public void onClickCancelButton() {
        AppLogger.logInfo("EditProfilePhotoActivity", "Cancel profile photo selection");
        // The origin code read in onCreate goes back to the caller with the cancel result.
        setResult(47, new Intent()
                                                        .putExtra("imageOriginCode", imageOrigin));  //  cancel (user skipped photo)
        finish();
    }

    @OnClick(R.id.profile_photo_button_confirm)
    public void onClickConfirmButton() {
        AppLogger.logInfo("EditProfilePhotoActivity", "Update profile photo");

        // generate & persist the photo - the activity result references only the uri
        Uri uri = getCurrentImageUri();
        // A null uri means the photo could not be saved; report it and stay on this screen.
        if( uri == null ) {
            AccountManager.getInstance().showToastResource(R.string.error_photo_unable_to_load);
            return;
        }
        AccountManager.getInstance().setProfilePhoto( uri, true );

        //  new profile photo (SUCCESS!)
        setResult(Activity.RESULT_OK, new Intent().putExtra("local_uri_avatar", uri));
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_photo);

        // Bind views
        ButterKnife.bind(this);

        // origin of the image; sets the button texts and is returned on cancel
        imageOrigin = getIntent().getIntExtra("imageOriginCode", 7);

        // imageOrigin falls back to 7 when the intent has no extra; any value but 11 keeps the
        // default button texts.
        setupActionBar();

        loadPhoto();

        updateButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // home / up button
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_photos_profilePhotoEditor);
    }


    //=================
    // HELPER METHODS
    //=================

    /** Save the bitmap object to a file
     * @param bitmap The bitmap object we want to save.
     * @return null on problems
     */
    protected static Uri saveBitmapToUri(Bitmap bitmap) {
        // create a cache file for the photo
        File file = FileCache.getInstance().createCacheFileOrNull(".jpg");
        // Returns null when no cache file could be made or the save failed; the confirm handler
        // reports that null as an error.
        if (file == null) return null;
        Uri resultUri = AccountManager.getInstance().getPhotoManager().saveBitmapAsJpeg(bitmap, file);
        if (resultUri == null) return null;

        return resultUri;
    }

    /**
     * The data uri is the image loadPhoto displays; the origin goes under the key onCreate reads.
     */
    public static Intent createIntent( Context context, Uri fileUri, int imageOrigin ) {
        return new Intent(context, EditProfilePhotoActivity.class)
                .setData( fileUri )
                .putExtra("imageOriginCode", imageOrigin);
    }


    // Generate an updated PHOTO file and Uri from a Drawable image
    protected Uri getUriFromDrawable(Drawable drawable) {
        // convert the drawable to a bitmap, then delegate to create bitmap method
        if (drawable == null) return null;

        // Only BitmapDrawable is handled; any other drawable type throws ClassCastException here.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap bm = bd.getBitmap();

        return cropAndSaveBitmap( bm );
    }

    // Generate an updated PHOTO file and Uri from a Bitmap image
    protected Uri cropAndSaveBitmap(Bitmap bitmap) {
        // invert the image matrix to go from view coordinates to bitmap coordinates
        Matrix imgMatrix = getPhotoImageView().getImageMatrix();
        // The image matrix maps bitmap pixels to view pixels, so its inverse takes cropRect from
        // view coordinates into bitmap pixels. Example: with a uniform scale of 2 and no
        // translation, the view rect (50, 350, 950, 1250) maps to (25, 175, 475, 625).
        Matrix inverseImgMatrix = new Matrix();
        imgMatrix.invert(inverseImgMatrix);

        // map the crop rect into the bitmap, then crop the bitmap to that rect
        RectF foo = new RectF();
        inverseImgMatrix.mapRect(foo, cropRect);

        return saveBitmapToUri(cropBitmap(bitmap, foo));
    }


    /**
     * Rounds the region to whole pixels, clamps it to the bitmap and cuts a square of the smaller
     * side from its top-left corner. Example: an 800x600 bitmap and region (-10, 100, 690, 800)
     * give x 0, y 100, width 700 and height 500, so a 500x500 square.
     */
    protected static Bitmap cropBitmap( Bitmap bitmap, RectF cropRegion ) {
        // get # we can use for cropping.  make sure we don't go out-of-bounds
        int cropX = Math.round(cropRegion.left);
        int cropY = Math.round(cropRegion.top);
        int cropW = Math.round(cropRegion.width());
        int cropH = Math.round(cropRegion.height());

        if (cropX < 0) cropX = 0;
        if (cropY < 0) cropY = 0;
        // Only the far edges shrink the size; moving a negative origin to 0 leaves width and
        // height unchanged.
        if (cropX + cropW > bitmap.getWidth()) cropW = bitmap.getWidth() - cropX;
        if (cropY + cropH > bitmap.getHeight()) cropH = bitmap.getHeight() - cropY;

        int cropSize = Math.min(cropW, cropH);

        return Bitmap.createBitmap(bitmap, cropX, cropY, cropSize, cropSize);
    }


}
