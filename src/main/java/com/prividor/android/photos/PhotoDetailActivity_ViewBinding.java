/*
 * Binds the photo detail screen's sender and timestamp text views and its image view from a root
 * view into the activity's fields, and clears those fields again on unbind.
 */
package com.prividor.android.photos;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class PhotoDetailActivity_ViewBinding implements Unbinder
{
	private PhotoDetailActivity target;

	public PhotoDetailActivity_ViewBinding(final PhotoDetailActivity target, View source)
	{
		this.target = target;

		target._senderView = Utils.findRequiredViewAsType(source, R.id.action_bar_photo_detail_sender, "field '_senderView'", TextView.class);
		target._timestampView = Utils.findRequiredViewAsType(source, R.id.action_bar_photo_detail_timestamp, "field '_timestampView'", TextView.class);
		target._imageView = Utils.findRequiredViewAsType(source, R.id.photo_detail_image, "field '_imageView'", ImageView.class);
	}

	@Override
	public void unbind()
	{
		PhotoDetailActivity target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}

		// target is cleared before the fields are, so a second unbind throws instead of running
		// twice.
		this.target = null;

		target._senderView = null;
		target._timestampView = null;
		target._imageView = null;
	}
}
