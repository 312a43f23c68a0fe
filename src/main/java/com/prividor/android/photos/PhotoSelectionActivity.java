/*
 * Confirmation screen for sending a picked photo to the current conversation. It shows the image
 * from the intent data with Glide, under a title that names the conversation. On send it posts the
 * URI on the account event bus and returns it as the result with isAnnotated false; cancel
 * finishes without setting a result.
 */
package com.prividor.android.photos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

import app.core.AccountManager;
import app.media.uri.PickedMediaEvent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class PhotoSelectionActivity extends ToolbarActivity
{
    public Uri imageUri;

    @BindView(R.id.confirm_photo_conversation_title)
    TextView _conversationTitle;

    @BindView(R.id.confirm_photo_image)
    ImageView _imageView;

    /**
     * The title is stored under the same key that onCreate reads back.
     */
    public static Intent createIntent(Uri imageUri, String currentConversation)
    {
        final Intent intent = new Intent(AccountManager.getInstance().getContext(), PhotoSelectionActivity.class);
        intent.setData(imageUri);
        intent.putExtra("Conversation_title", currentConversation);
        return intent;
    }

    @OnClick(R.id.photo_confirmation_modal_cancel)
    public void onCancelClicked()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_selection);
        ButterKnife.bind(this);

        final Intent intent = getIntent();
        imageUri = intent.getData();
        final String currentConversation = intent.getStringExtra("Conversation_title");
        // A null or empty title leaves the layout's default text.
        if (currentConversation != null && !currentConversation.isEmpty())
        {
            _conversationTitle.setText(getResources().getString(R.string.confirm_photo_title, currentConversation));
        }

        if (imageUri == null)
        {
            finish();
        }

        final GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(_imageView);
        Glide.with(this).load(imageUri).into(target);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @OnClick(R.id.photo_confirmation_modal_send)
    public void onSendClicked()
    {
        // The event is posted before the result is set, so listeners on the bus get the URI as
        // well as the calling screen.
        AccountManager.getInstance().getEventBus().post(new PickedMediaEvent(imageUri));
        final Intent intent = new Intent().setData(imageUri);
        intent.putExtra("isAnnotated", false);
        setResult(RESULT_OK, intent);
        finish();
    }
}
