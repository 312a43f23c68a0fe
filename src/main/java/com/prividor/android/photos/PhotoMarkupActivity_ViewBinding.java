/*
 * Wires the markup activity's layout to its fields and click handlers. The constructor looks up
 * each required view by id, casts it into the activity's field, and attaches debouncing click
 * listeners that call the matching activity method. It keeps each clickable view so that unbind
 * can later null every field and detach every listener. unbind works only once; a second call
 * throws.
 */
package com.prividor.android.photos;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

public class PhotoMarkupActivity_ViewBinding implements Unbinder
{
	/**
	 * Cleared by unbind; null here means the bindings were already released.
	 */
	private PhotoMarkupActivity target;

	/**
	 * Views that got click listeners, kept only so unbind can remove those listeners.
	 */
	private View undoView;
	private View redoView;
	private View editView;
	private View sendView;
	private View brushView;
	private View arrowView;
	private View closeView;

	public PhotoMarkupActivity_ViewBinding(final PhotoMarkupActivity target, View source)
	{
		this.target = target;

		//normal views
		target._photoEditorView = Utils.findRequiredViewAsType(source, R.id.photoEditorView, "field '_photoEditorView'", PhotoEditorView.class);
		target._photoView = Utils.findRequiredViewAsType(source, R.id.photoView, "field '_photoView'", ImageView.class);
		target._editorProgressBar = Utils.findRequiredViewAsType(source, R.id.editor_progress_bar, "field '_editorProgressBar'", ProgressBar.class);
		target._sendProgressBar = Utils.findRequiredViewAsType(source, R.id.sendProgressBar, "field '_sendProgressBar'", ProgressBar.class);
		target._layoutUndoRedo = Utils.findRequiredViewAsType(source, R.id.layout_undo_redo, "field '_layoutUndoRedo'", RelativeLayout.class);

		//image buttons
		View view;
		// The view is found once as a plain View and then cast for the field, so the same view
		// carries both the field value and the click listener. The description string names both
		// in the error raised for a missing view.
		view = Utils.findRequiredView(source, R.id.imgUndo, "field '_imgUndo' and method 'onUndoClicked'");
		target._imgUndo = Utils.castView(view, R.id.imgUndo, "field '_imgUndo'", ImageView.class);
		this.undoView = view;
		// The debouncing listener drops a click that comes right after another one, before clicks
		// are enabled again, so a double tap does not run the handler twice.
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View _view)
			{
				target.onUndoClicked();
			}
		});

		view = Utils.findRequiredView(source, R.id.imgRedo, "field '_imgRedo' and method 'onRedoClicked'");
		target._imgRedo = Utils.castView(view, R.id.imgRedo, "field '_imgRedo'", ImageView.class);
		this.redoView = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View _view)
			{
				target.onRedoClicked();
			}
		});

		target._layoutBrush = Utils.findRequiredViewAsType(source, R.id.layout_brush, "field '_layoutBrush'", RelativeLayout.class);
		target._sendImageContainer = Utils.findRequiredViewAsType(source, R.id.sendImageContainer, "field '_sendImageContainer'", FrameLayout.class);

		//top action bar
		view = Utils.findRequiredView(source, R.id.toolbar_edit_button, "field '_editButton' and method 'onEditClicked'");
		target._editButton = Utils.castView(view, R.id.toolbar_edit_button, "field '_editButton'", ImageView.class);
		this.editView = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View _view)
			{
				target.onEditClicked();
			}
		});

		target._markupTitle = Utils.findRequiredViewAsType(source, R.id.markup_title, "field '_markupTitle'", TextView.class);

		//arrows container
		target._arrowColorsContainer = Utils.findRequiredViewAsType(source, R.id.arrowColorsContainer, "field '_arrowColorsContainer'", RelativeLayout.class);
		target._arrowColorsView = Utils.findRequiredViewAsType(source, R.id.arrowColors, "field '_arrowColorsView'", RecyclerView.class);

		//these views have no fields associated
		view = Utils.findRequiredView(source, R.id.imgSend, "method 'onSendClicked'");
		// Send, marker, arrow and back have no fields, so only the view is kept, for unbind.
		this.sendView = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View _view)
			{
				target.onSendClicked();
			}
		});

		view = Utils.findRequiredView(source, R.id.imgMarker, "method 'onBrushClicked'");
		this.brushView = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View _view)
			{
				target.onBrushClicked();
			}
		});

		view = Utils.findRequiredView(source, R.id.imgArrow, "method 'onArrowClicked'");
		this.arrowView = view;
		view.setOnClickListener(new DebouncingOnClickListener()
					{
						@Override
						public void doClick(View _view)
						{
							target.onArrowClicked();
						}
					});

		view = Utils.findRequiredView(source, R.id.toolbar_back_button, "method 'onCloseClicked'");
		this.closeView = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View _view)
			{
				target.onCloseClicked();
			}
		});
	}

	@Override
	public void unbind()
	{
		// target is cleared before the fields, so a second unbind throws instead of running twice.
		PhotoMarkupActivity target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}

		this.target = null;

		//normal views
		target._photoEditorView = null;
		target._photoView = null;
		target._editorProgressBar = null;
		target._sendProgressBar = null;
		target._layoutUndoRedo = null;

		//image buttons
		target._imgUndo = null;
		target._imgRedo = null;
		target._layoutBrush = null;
		target._sendImageContainer = null;

		//top action bar
		target._editButton = null;
		target._markupTitle = null;

		//arrows container
		target._arrowColorsContainer = null;
		target._arrowColorsView = null;

		// Removing the listeners also drops the references to the activity that the anonymous
		// listener classes hold.
		this.undoView.setOnClickListener(null);
		this.undoView = null;
		this.redoView.setOnClickListener(null);
		this.redoView = null;
		this.editView.setOnClickListener(null);
		this.editView = null;
		this.sendView.setOnClickListener(null);
		this.sendView = null;
		this.brushView.setOnClickListener(null);
		this.brushView = null;
		this.arrowView.setOnClickListener(null);
		this.arrowView = null;
		this.closeView.setOnClickListener(null);
		this.closeView = null;
	}
}
