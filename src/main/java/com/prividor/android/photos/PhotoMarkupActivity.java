/*
 * Shows a picked or captured photo and, when the launching intent allows editing, lets the user
 * draw freehand strokes and place colored arrow images on it. The result is saved to a temporary
 * file, and its URI is either returned as the activity result or sent into a chat. The extras set
 * by the static factories are read once in onCreate and choose between a plain Glide preview and
 * the editor. In editor mode an async load fills the editor, and edit mode starts after a 500 ms
 * delay or when the edit button is tapped. Marker size and color live in fields shared by the
 * brush dialog, the arrow color strip and the arrow bitmap, and are kept in private shared
 * preferences. The undo and redo buttons follow the editor's added-view count against the highest
 * count seen.
 */
package com.prividor.android.photos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.conversation.keyboard.KeyboardStatePrefs;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.permissions.StoragePermissionsModalActivity;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.ViewType;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.File;
import java.io.IOException;

public class PhotoMarkupActivity extends ToolbarActivity implements BrushPropertiesDialog.OnBrushChangeListener, OnPhotoEditorListener
{
	/**
	 * Image to show and edit, taken from the intent data; onEditClicked reloads the editor source
	 * from it, and a send without markup returns it unchanged.
	 */
	private Uri imageUri;
	private PhotoEditor photoEditor;
	/**
	 * True when the intent asked for the editor; when false, photoEditor stays null, and
	 * exportAndSend then just finishes.
	 */
	private boolean isEditable;
	/**
	 * When true the user must tap the edit button to start markup; when false edit mode starts on
	 * its own once the image has loaded.
	 */
	private boolean needsPreview;
	private BrushPropertiesDialog brushView;

	/**
	 * Current brush width and color, shared by the brush dialog, the arrow color strip and
	 * createArrowBitmap, and written to preferences in onStop.
	 */
	private int markerSize;
	private int markerColor;
	/**
	 * Highest added-view count the editor has reported; it only grows, and redo is enabled
	 * whenever the current count is below it.
	 */
	private int maxAddedViews = 0;

	private String entryPoint;
	/**
	 * A zero id means no target; sendToConversation and sendToContact return without sending in
	 * that case.
	 */
	private long conversationId;
	private long oneToOneContactId;
	private SharedPreferences preferences;
	private ImageLoadTask imageLoadTask;
	private ColorPickerAdapter arrowColorsAdapter;

	@BindView(R.id.toolbar_edit_button)
	ImageView _editButton;

	@BindView(R.id.photoEditorView)
	PhotoEditorView _photoEditorView;

	@BindView(R.id.photoView)
	ImageView _photoView;

	@BindView(R.id.editor_progress_bar)
	ProgressBar _editorProgressBar;

	@BindView(R.id.sendProgressBar)
	ProgressBar _sendProgressBar;

	@BindView(R.id.layout_undo_redo)
	RelativeLayout _layoutUndoRedo;

	@BindView(R.id.imgUndo)
	ImageView _imgUndo;

	@BindView(R.id.imgRedo)
	ImageView _imgRedo;

	@BindView(R.id.layout_brush)
	RelativeLayout _layoutBrush;

	@BindView(R.id.sendImageContainer)
	FrameLayout _sendImageContainer;

	@BindView(R.id.markup_title)
	TextView _markupTitle;

	@BindView(R.id.arrowColors)
	RecyclerView _arrowColorsView;

	@BindView(R.id.arrowColorsContainer)
	RelativeLayout _arrowColorsContainer;

	/**
	 * Hides the send spinner after a save finishes or fails; the null check covers a callback that
	 * arrives after the views were unbound.
	 */
	private void ensureToolbar()
	{
		if (_sendProgressBar != null)
		{
			_sendProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Arrow size grows in steps with marker size through integer division: size 5 gives scale
	 * 5/20+1 = 1, and size 45 gives 45/20+1 = 3, so the bitmap is three times the drawable's
	 * intrinsic width and height.
	 */
	private Bitmap createArrowBitmap()
	{
		final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_diagonal_arrow_48);
		int scale = markerSize / 20 + 1;
		final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() * scale, drawable.getIntrinsicHeight() * scale, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		// SRC_ATOP keeps the arrow's shape but paints its pixels in markerColor, so the arrow
		// matches the current brush color.
		drawable.setColorFilter(markerColor, PorterDuff.Mode.SRC_ATOP);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Returns true only if storage access is already granted. Otherwise it starts the system
	 * request or, once the rationale has been shown, a modal explanation screen with request code
	 * 8, and returns false so the current tap does not export.
	 */
	private boolean checkStoragePermission()
	{
		final PermissionHelper permissionHelper = AccountManager.getInstance().getPermissionManager();
		if (permissionHelper.hasStorage())
		{
			return true;
		}

		if (!permissionHelper.isStorageRationaleShown())
		{
			permissionHelper.requestStorage(this);
		}
		else
		{
			startActivityForResult(StoragePermissionsModalActivity.createIntent(this), 8);
		}

		return false;
	}

	/**
	 * Must run after ButterKnife.bind because it touches bound views, and preferences must be
	 * assigned before loadMarkerPreferences reads them. Missing extras fall back to false, null
	 * and 0.
	 */
	private void readIntentExtras()
	{
		preferences = getApplicationContext().getSharedPreferences("Photos_Preference", MODE_PRIVATE);
		_layoutUndoRedo.setVisibility(View.GONE);
		_layoutBrush.setVisibility(View.GONE);

		final Intent intent = getIntent();
		imageUri = intent.getData();

		isEditable = intent.getBooleanExtra("isEditable", false);
		needsPreview = intent.getBooleanExtra("needsPreview", false);
		entryPoint = intent.getStringExtra("entryPoint");
		oneToOneContactId = intent.getLongExtra("oneToOneContact", 0);
		conversationId = intent.getLongExtra("conversation_id", 0);

		if (isEditable)
		{
			// The image is decoded off the main thread; ImageLoadTask fills the editor source and,
			// without a preview, starts edit mode.
			imageLoadTask = new ImageLoadTask(_photoEditorView.getSource());
			imageLoadTask.execute(imageUri.toString());
			_editorProgressBar.setVisibility(View.VISIBLE);

			PhotoEditor.Builder builder = new PhotoEditor.Builder(this, _photoEditorView);
			builder.setPinchTextScalable(true);
			photoEditor = builder.build();
			loadMarkerPreferences();
			_photoEditorView.setVisibility(View.VISIBLE);
			_photoView.setVisibility(View.GONE);
		}
		else
		{
			final GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(_photoView);
			Glide.with(this).load(imageUri).into(target);
			_photoEditorView.setVisibility(View.GONE);
			_photoView.setVisibility(View.VISIBLE);
			// In read-only mode the edit button is disabled and dimmed to 40% opacity, and
			// photoEditor stays null.
			_editButton.setEnabled(false);
			_editButton.setAlpha(.4f);
			_editorProgressBar.setVisibility(View.GONE);
		}

		// Only the preview factories set needsPreview, so every other entry point hides the edit
		// button.
		if (needsPreview)
		{
			_editButton.setVisibility(View.VISIBLE);
		}
		else
		{
			_editButton.setVisibility(View.GONE);
		}
	}

	/**
	 * entryPoint is added only when not null, so readIntentExtras reads null for it otherwise;
	 * needsPreview is left at its default of false.
	 */
	public static Intent createIntent(Uri imageUri, boolean isEditable, String analyticsEntryPoint)
	{
		final Intent intent = new Intent(AccountManager.getInstance().getContext(), PhotoMarkupActivity.class);
		intent.setData(imageUri);
		intent.putExtra("isEditable", isEditable);

		if (analyticsEntryPoint != null)
		{
			intent.putExtra("entryPoint", analyticsEntryPoint);
		}

		return intent;
	}

	/**
	 * The conversation id makes a successful save also send the image into that conversation,
	 * besides returning it as the result.
	 */
	public static Intent createIntentWithConversation(Uri imageUri, boolean isEditable, String analyticsEntryPoint, long conversationId)
	{
		final Intent intent = new Intent(AccountManager.getInstance().getContext(), PhotoMarkupActivity.class);
		intent.setData(imageUri);
		intent.putExtra("isEditable", isEditable);
		intent.putExtra("conversation_id", conversationId);

		if (analyticsEntryPoint != null)
		{
			intent.putExtra("entryPoint", analyticsEntryPoint);
		}

		return intent;
	}

	/**
	 * needsPreview keeps the editor idle after loading until the edit button is tapped.
	 */
	public static Intent createIntentWithPreview(Uri imageUri, boolean isEditable, boolean needsPreview, String analyticsEntryPoint)
	{
		final Intent intent = new Intent(AccountManager.getInstance().getContext(), PhotoMarkupActivity.class);
		intent.setData(imageUri);
		intent.putExtra("needsPreview", needsPreview);
		intent.putExtra("isEditable", isEditable);

		if (analyticsEntryPoint != null)
		{
			intent.putExtra("entryPoint", analyticsEntryPoint);
		}

		return intent;
	}

	/**
	 * The contact id is used by sendToContact when the entry point is a video call.
	 */
	public static Intent createIntentWithPreviewAndContact(Uri imageUri, boolean isEditable, boolean needsPreview, String analyticsEntryPoint, long contactId)
	{
		final Intent intent = new Intent(AccountManager.getInstance().getContext(), PhotoMarkupActivity.class);
		intent.setData(imageUri);
		intent.putExtra("needsPreview", needsPreview);
		intent.putExtra("isEditable", isEditable);
		intent.putExtra("oneToOneContact", contactId);

		if (analyticsEntryPoint != null)
		{
			intent.putExtra("entryPoint", analyticsEntryPoint);
		}

		return intent;
	}

	/**
	 * Defaults are size 5 and blue when nothing has been saved; the brush dialog starts from these
	 * values and reports changes back to this activity.
	 */
	private void loadMarkerPreferences()
	{
		markerSize = preferences.getInt("Marker_Size", 5);
		markerColor = preferences.getInt("Marker_Color", Color.BLUE);
		brushView = new BrushPropertiesDialog(markerSize, markerColor);
		brushView.setOnBrushChangeListener(this);
	}

	/**
	 * Renders the editor and its added views into a new temp file and routes the result by
	 * context. Without an editor it only finishes, and without write permission it returns early.
	 */
	private void exportAndSend()
	{
		if (photoEditor == null)
		{
			finish();
			return;
		}

		File file = null;
		try
		{
			file = File.createTempFile("img_" + System.currentTimeMillis(), "..png");

			final SaveSettings.Builder saveSettingsBuilder = new SaveSettings.Builder();
			saveSettingsBuilder.setClearViewsEnabled(true);
			saveSettingsBuilder.setTransparencyEnabled(true);
			final SaveSettings saveSettings = saveSettingsBuilder.build();

			if (ContextCompat.checkSelfPermission(PhotoMarkupActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				return;
			}

			photoEditor.saveAsFile(file.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener()
			{
				@Override
				public void onSuccess(String imagePath)
				{
					ensureToolbar();
					final Uri finalUri = Uri.fromFile(new File(imagePath));
					if (_photoEditorView != null)
					{
						// The saved file is shown in the editor before the activity finishes.
						_photoEditorView.getSource().setImageURI(finalUri);
					}

					// A video-call entry point sends to the one-to-one contact and sets no result.
					// Otherwise a non-zero conversation id sends there and returns the URI.
					// Otherwise the URI is returned flagged as annotated. The compare ignores
					// case, so "video call" also matches.
					if (entryPoint != null && entryPoint.compareToIgnoreCase("Video Call") == 0)
					{
						sendToContact(finalUri);
					}
						else if (conversationId != 0)
					{
						sendToConversation(finalUri);

						final Intent intent = new Intent().setData(finalUri);
						setResult(Activity.RESULT_OK, intent);
					}
					else
					{
						final Intent intent = new Intent().setData(finalUri);
						intent.putExtra("isAnnotated", true);
						setResult(Activity.RESULT_OK, intent);
						AnalyticsEvents.trackAnnotatedPhotoSent();
					}
					finish();
				}

				@Override
				public void onFailure(Exception exception)
				{
					// On failure the activity stays open, so the user can tap send again.
					ensureToolbar();
					Log.d("Markup Activity", String.valueOf(exception.getMessage()));
				}
			});
		}
		catch (IOException e)
		{
			// Temp file creation failed; the spinner shown by onSendClicked is hidden again.
			if (_sendProgressBar != null)
			{
				_sendProgressBar.setVisibility(View.GONE);
			}
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@OnClick(R.id.toolbar_back_button)
	public void onCloseClicked()
	{
		// Back returns RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_markup);
		// Views must be bound before readIntentExtras uses them.
		ButterKnife.bind(this);
		readIntentExtras();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// An unfinished load is cancelled, so its onPostExecute does not run against a destroyed
		// activity.
		if (imageLoadTask != null && imageLoadTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			imageLoadTask.cancel(true);
		}
	}

	@OnClick(R.id.toolbar_edit_button)
	public void onEditClicked()
	{
		// Resets the editor source to the original URI, replacing the sized bitmap from
		// ImageLoadTask, and then starts markup.
		_photoEditorView.getSource().setImageURI(imageUri);
		enterEditMode();
	}

	/**
	 * Uses the existing conversation with the contact when there is one; otherwise it sends an
	 * image message straight to the contact. A zero id sends nothing and skips analytics.
	 */
	void sendToContact(Uri imageUri)
	{
		if (oneToOneContactId == 0)
		{
			return;
		}

		final ImageService.ImageSource imageSource = AccountManager.getInstance().getPhotoManager().describeUri(imageUri);
		final ConversationInfo conversationInfo = AccountManager.getInstance().requireAccountData().getConversationForTalker(oneToOneContactId);
		if (conversationInfo != null)
		{
			AccountManager.getInstance().sendGifMessage(conversationInfo, imageSource, 0);
		}
		else
		{
			AccountManager.getInstance().sendMessageToTalker(oneToOneContactId, MessageInfo.createImageFromSource(imageSource));
		}

		AnalyticsEvents.trackAnnotatedPhotoSent();
	}

	/**
	 * Sends only if the conversation record is found, but the analytics event is tracked whenever
	 * the id is non-zero.
	 */
	void sendToConversation(Uri imageUri)
	{
		if (conversationId == 0)
		{
			return;
		}

		final ImageService.ImageSource imageSource = AccountManager.getInstance().getPhotoManager().describeUri(imageUri);
		final ConversationInfo conversationInfo = AccountManager.getInstance().requireAccountData().getConversationRecordById(conversationId);
		if (conversationInfo != null)
		{
			AccountManager.getInstance().sendGifMessage(conversationInfo, imageSource, 0);
		}

		AnalyticsEvents.trackAnnotatedPhotoSent();
	}

	/**
	 * onSendClicked later checks the hidden edit button to tell that markup has started. Undo and
	 * redo start disabled and are updated by the add and remove callbacks registered here.
	 */
	private void enterEditMode()
	{
		_layoutBrush.setVisibility(View.VISIBLE);
		_layoutUndoRedo.setVisibility(View.VISIBLE);
		_editButton.setVisibility(View.GONE);
		photoEditor.setBrushDrawingMode(true);
		photoEditor.setBrushSize(markerSize);
		photoEditor.setBrushColor(markerColor);
		_markupTitle.setVisibility(View.VISIBLE);
		photoEditor.setOnPhotoEditorListener(this);
		_imgUndo.setEnabled(false);
		_imgRedo.setEnabled(false);
		setupArrowColors();

		if (this.entryPoint != null)
		{
			AnalyticsEvents.trackPhotoAnnotationStart(this.entryPoint);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@OnClick(R.id.imgSend)
	public void onSendClicked()
	{
		KeyboardStatePrefs.clearState(this);
		// Without markup (edit button still shown, or not editable), the original URI is returned
		// with isAnnotated false; otherwise export first needs storage permission.
		if (_editButton.getVisibility() == View.VISIBLE || !isEditable)
		{
			final Intent intent = new Intent().setData(imageUri);
			intent.putExtra("isAnnotated", false);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		if (checkStoragePermission())
		{
			_sendProgressBar.setVisibility(View.VISIBLE);
			_sendProgressBar.invalidate();
			exportAndSend();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Marker settings are saved each time the activity stops, so the next
		// loadMarkerPreferences gets the last size and color.
		saveMarkerPreferences();
	}

	@OnClick(R.id.imgUndo)
	public void onUndoClicked()
	{
		photoEditor.undo();
	}

	@OnClick(R.id.imgRedo)
	public void onRedoClicked()
	{
		photoEditor.redo();
	}

	private void saveMarkerPreferences()
	{
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("Marker_Size", markerSize);
		editor.putInt("Marker_Color", markerColor);
		// commit writes synchronously, under the same keys that loadMarkerPreferences reads.
		editor.commit();
	}

	/**
	 * The color strip starts on markerColor. Picking a color only updates markerColor, which the
	 * next arrow and the next brush dialog use.
	 */
	private void setupArrowColors()
	{
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

		_arrowColorsView.setLayoutManager(layoutManager);
		_arrowColorsView.setHasFixedSize(true);

    	arrowColorsAdapter = new ColorPickerAdapter(this, markerColor);
    	arrowColorsAdapter.setListener(new ColorPickerAdapter.OnColorSelectedListener()
		{
			@Override
			public void onColorSelected(int colorCode)
			{
				markerColor = colorCode;
			}
		});
    	_arrowColorsView.setAdapter(arrowColorsAdapter);
	}

	/**
	 * Returns to freehand drawing and hides the arrow colors; the dialog opens preset to
	 * markerColor, which an arrow color pick may have changed.
	 */
	@OnClick(R.id.imgMarker)
	public void onBrushClicked()
	{
		photoEditor.setBrushDrawingMode(true);
		_arrowColorsContainer.setVisibility(View.GONE);

		if (brushView != null)
		{
			brushView.setBrushColor(markerColor);
			brushView.show(getSupportFragmentManager(), brushView.getTag());
		}
	}

	/**
	 * Switches off freehand drawing, highlights the current color and adds one arrow image sized
	 * and tinted from the marker fields.
	 */
	@OnClick(R.id.imgArrow)
	public void onArrowClicked()
	{
		photoEditor.setBrushDrawingMode(false);
		_arrowColorsContainer.setVisibility(View.VISIBLE);

		if (arrowColorsAdapter != null)
		{
			arrowColorsAdapter.selectColor(markerColor);
		}

		photoEditor.addImage(createArrowBitmap());
	}

	@Override
	public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews)
	{
		Log.d("Markup Activity", "onRemoveViewListener numberOfAddedViews : " + numberOfAddedViews);
		updateUndoRedoButtons(numberOfAddedViews);
	}

	@Override
	public void onAddViewListener(ViewType viewType, int numberOfAddedViews)
	{
		Log.d("Markup Activity", "onAddViewListener numberOfAddedViews : " + numberOfAddedViews);
		// Tracks the highest count of added views, so redo can tell whether undone views remain.
		if (maxAddedViews < numberOfAddedViews)
		{
			maxAddedViews = numberOfAddedViews;
		}

		updateUndoRedoButtons(numberOfAddedViews);
	}

	@Override
	public void onTouchSourceImage(MotionEvent event)
	{
	}

	@Override
	public void onEditTextChangeListener(View rootView, String text, int colorCode)
	{
	}

	/**
	 * Undo is enabled when at least one view is present, and redo when the count is below
	 * maxAddedViews. Example: three added arrows give max 3 and count 3, so undo is on and redo
	 * off; after one undo the count is 2, so both are on.
	 */
	private void updateUndoRedoButtons(int numberOfAddedViews)
	{
		if (numberOfAddedViews >= 1)
		{
			_imgUndo.setEnabled(true);
		}
		else
		{
			_imgUndo.setEnabled(false);
		}

		if (maxAddedViews == numberOfAddedViews)
		{
			_imgRedo.setEnabled(false);
		}
		else
		{
			_imgRedo.setEnabled(true);
		}
	}

	@Override
	public void onStartViewChangeListener(ViewType viewType)
	{
	}

	@Override
	public void onStopViewChangeListener(ViewType viewType)
	{
	}

	/**
	 * The brush dialog's callbacks apply the change to the editor and keep it in the fields saved
	 * in onStop.
	 */
	@Override
	public void onBrushSizeChanged(int brushSize)
	{
		photoEditor.setBrushSize(brushSize);
		markerSize = brushSize;
	}

	@Override
	public void onBrushColorChanged(int colorCode)
	{
		photoEditor.setBrushColor(colorCode);
		markerColor = colorCode;
	}

	/**
	 * Decodes a size-limited drawable for the editor source in the background from the path string
	 * in params[0].
	 */
	private class ImageLoadTask extends AsyncTask<String, Void, BitmapDrawable>
	{
		public ImageLoadTask(ImageView imageView)
		{
		}

		@Override
		protected BitmapDrawable doInBackground(String... params)
		{
			// The width bound is MessageInfo's maximum dimension and the height bound is its
			// thumbnail size.
			final int displayWidth = MessageInfo.getMaxDimension();
			final int displayHeight = MessageInfo.getThumbnailSize();
			return ImageLoader.getInstance().loadSizedDrawable(params[0], displayWidth, displayHeight);
		}

		@Override
		protected void onPostExecute(BitmapDrawable result)
		{
			_editorProgressBar.setVisibility(View.GONE);

			// A failed decode closes the activity, because the editor has nothing to show.
			if (result == null)
			{
				finish();
				return;
			}
			_photoEditorView.getSource().setImageBitmap(result.getBitmap());

			if (needsPreview)
			{
				return;
			}

			// The Handler is created on the main thread here, so enterEditMode runs there after
			// 500 ms.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					enterEditMode();
				}
			}, 500);
		}
	}
}
