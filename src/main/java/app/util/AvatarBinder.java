/*
 * Fills avatar views: a coloured badge whose colour comes from a ten-entry palette chosen by a
 * hash, shown with initials or an icon. When a URL is given, a circle-cropped 256 px image is
 * loaded through ImageLoader and replaces the initials once it arrives. bindAvatar accepts a null
 * Avatar and falls back to defaults. imageCallback and circleTransform are shared by every load
 * that goes through loadImage.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.prividor.android.R;
import com.prividor.android.photos.ImageLoader;
import com.prividor.android.photos.ImageCache.Transformation2;
import com.prividor.android.photos.ImageLoader.DisplayCallback;
import com.prividor.android.photos.ImageLoader.EmptyListener;
import com.prividor.android.photos.ImageLoader.LoadedFrom;
import com.prividor.android.photos.ImageLoader.LoadingListener;

import app.core.AccountManager;
import app.model2.ConversationInfo;

import java.lang.ref.WeakReference;

public class AvatarBinder {

    /**
     * There are ten entries, and avatarColor's modulus 10 keeps the index in 0..9, so the palette
     * size and the modulus must change together.
     */
    private static final int[] AVATAR_COLORS = {R.color.prividor_profile_1, R.color.prividor_profile_2, R.color.prividor_profile_3,
            R.color.prividor_profile_4, R.color.prividor_profile_5, R.color.prividor_profile_6, R.color.prividor_profile_7,
            R.color.prividor_profile_8, R.color.prividor_profile_9, R.color.prividor_profile_10};

    public static void bindAvatar(View avatarView, ImageView coverView, Avatar avatar) {
        // Defaults for a null avatar: hash 0 picks the first colour, the initials are blank and no
        // image is loaded.
        long hash = 0;
        String initials = "";
        String avatarUrl = null;

        if (avatar != null) {
            hash = avatar.getAvatarHash();

            initials = avatar.getInitials();
            avatarUrl = avatar.getAvatarUrl();
        }

        bindInitials(avatarView, coverView, initials, hash, avatarUrl);
    }

    public static void bindAvatarWithIcon(View avatarView, AppCompatImageView coverView, AvatarIconSource iconSource) {
        setAvatarColor(avatarView, iconSource.getAvatarHash());
        coverView.setImageResource(iconSource.getIconResource().getIconResId());
    }


    public static void bindGroup(ImageView imageContainer, ConversationInfo info) {
        if (imageContainer == null) {
            return;
        }

        setAvatarColor(imageContainer, info.getAvatarHash());

        if (info.isOfficial()) {
            imageContainer.setImageResource(R.drawable.ic_official_group);

        } else {
            imageContainer.setImageResource(R.drawable.ic_group_white_24dp);
        }
    }

    private static void bindInitials(View container, ImageView coverView, String initials, long hash, String url) {

        // Only a TextView container receives initials and a colour, and its background must be a
        // GradientDrawable for the cast. For any other view the cover image is still hidden and
        // loaded.
        if (container instanceof TextView) {
            container.setVisibility(View.VISIBLE);

            TextView textView = (TextView) container;
            GradientDrawable background = (GradientDrawable) textView.getBackground();
            textView.setText(initials);

            background.setColor(avatarColor(textView.getContext(), hash));
        }

        // The cover stays hidden until its image has loaded, so the initials show in the meantime.
        coverView.setVisibility(View.GONE);

        if (url != null) {
            // The container is held weakly; if it has been collected by the time the load
            // completes, the callback simply skips it.
            final WeakReference<View> viewRef = AccountManager.toWeakReference(container);
            loadImage(coverView, url, 256, new EmptyListener() {
                @Override
                public void onLoadCompleted(String uri, ImageView imageView, Drawable drawable, LoadedFrom from) {
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }

                    View textView = viewRef.get();
                    if (textView != null) {
                        // INVISIBLE rather than GONE keeps the initials view's layout space, so
                        // the cover shown over it does not shift.
                        textView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            // With no URL the cover's drawable is cleared, so a reused view does not keep an
            // earlier image.
            coverView.setImageDrawable(null);
        }
    }

    public static void loadImage(ImageView imageView, String imageUrl, int size, LoadingListener listener) {
        // The size is appended to the URL, so "…/a" with size 256 is requested as "…/a-256x256".
        ImageLoader.getInstance().display(imageView, imageUrl + "-" + size + "x" + size, "image/jpeg", imageCallback, circleTransform, listener);
    }

    public static void setAvatarColor(View avatarView, long hash) {
        GradientDrawable background = (GradientDrawable) avatarView.getBackground();
        background.setColor(avatarColor(avatarView.getContext(), hash));
    }

    public static int avatarColor(Context context, long hash) {
        // Java's remainder keeps the sign, so a negative hash gives -9..-1 and abs maps it into
        // range. Hash 7 gives 217 % 10 = 7, and hash -3 gives -93 % 10 = -3, which becomes 3.
        int selector = (int) Math.abs(hash * 31L % 10L);

        return ContextCompat.getColor(context, AVATAR_COLORS[selector]);
    }

    public static final DisplayCallback imageCallback = new DisplayCallback() {
        @Override
        public void display(Drawable image, ImageView view, LoadedFrom from) {
            if (view == null) {
                return;
            }

            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageDrawable(image);
        }
    };

    public static final Transformation2 circleTransform = new Transformation2() {
        @Override
        public Bitmap transform(Bitmap src, int targetSize) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            // The output is square on the shorter side, and the shader is anchored at the origin.
            // A 300×200 source becomes a 200×200 circle cut from its left 200 columns.
            int size = Math.min(src.getWidth(), src.getHeight());
            float target = (float) size / 2;

            Bitmap outBitmap = Bitmap.createBitmap(size, size, src.getConfig());

            Canvas canvas = new Canvas(outBitmap);
            canvas.drawCircle(target, target, target, paint);

            return outBitmap;
        }
    };
}
