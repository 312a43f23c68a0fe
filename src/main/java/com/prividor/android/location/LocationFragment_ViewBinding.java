/*
 * Connects LocationFragment's annotated fields and click methods to views in the inflated layout,
 * and undoes that on unbind. The constructor looks up each required view, casts it into the
 * matching field, and attaches debounced click listeners that forward to
 * onClickAllowLocationAccess and onClickSendLocation. unbind nulls the fragment's view fields,
 * detaches both listeners, and refuses to run a second time.
 */
package com.prividor.android.location;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class LocationFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind and doubles as the already-unbound marker.
     */
    private LocationFragment target;

    /**
     * Kept only so that unbind can detach the click listeners.
     */
    private View allowLocationAccessView;
    private View sendLocationView;

    public LocationFragment_ViewBinding(final LocationFragment target, View source) {
        this.target = target;

        View view;
        // Throws with the quoted description if the view is missing or has the wrong type, so the
        // layout must contain every one of these IDs.
        target._locationFrameLayoutTouchDelegate = Utils.findRequiredViewAsType(source,
                R.id.location_frame_layout_touch_delegate, "field '_locationFrameLayoutTouchDelegate'",
                LocationFrameLayout.class);
        target._frameLayoutMap = Utils.findRequiredViewAsType(source,
                R.id.frameLayout_map, "field '_frameLayoutMap'", FrameLayout.class);
        target._linearLayoutMapUnavailable = Utils.findRequiredViewAsType(source,
                R.id.linearLayout_map_unavailable, "field '_linearLayoutMapUnavailable'",
                LinearLayout.class);
        target._permissionsMessage = Utils.findRequiredViewAsType(source,
                R.id.permissions_message, "field '_permissionsMessage'", TextView.class);
        target._linearLayoutNoMapPermission = Utils.findRequiredViewAsType(source,
                R.id.linearLayout_no_map_permission, "field '_linearLayoutNoMapPermission'",
                LinearLayout.class);
        // A single lookup serves both the field and the click listener; castView then checks the
        // type separately.
        view = Utils.findRequiredView(source, R.id.button_allow_location_access,
                "field '_buttonAllowLocationAccess' and method 'onClickAllowLocationAccess'");
        target._buttonAllowLocationAccess = Utils.castView(view, R.id.button_allow_location_access,
                "field '_buttonAllowLocationAccess'", Button.class);
        allowLocationAccessView = view;
        // ButterKnife's debouncing listener ignores a click that arrives too soon after the
        // previous one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {

                target.onClickAllowLocationAccess();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageButton_send_location,
                "method 'onClickSendLocation'");
        sendLocationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {

                target.onClickSendLocation();
            }
        });
    }

    @Override
    public void unbind() {

        LocationFragment target;

        target = this.target;
        if (null == target) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The binding is marked cleared before any field is touched, so a later call hits the
        // exception above.
        this.target = null;

        target._locationFrameLayoutTouchDelegate = null;
        target._frameLayoutMap = null;
        target._linearLayoutMapUnavailable = null;
        target._permissionsMessage = null;
        target._linearLayoutNoMapPermission = null;
        target._buttonAllowLocationAccess = null;

        // Detaching the listeners stops a click on a retained view from reaching the fragment
        // after its views are gone.
        allowLocationAccessView.setOnClickListener(null);
        allowLocationAccessView = null;
        sendLocationView.setOnClickListener(null);
        sendLocationView = null;
    }
}
