/*
 * Shows a map inside a keyboard panel once location and storage permissions are held, and lets the
 * user send the camera's center point. onResume either displays the permission prompt or adds a
 * SupportMapFragment and acquires the shared location tracker, which onPause releases. When the
 * map is ready, MapReadyListener stores the GoogleMap and the fused location client, then jumps to
 * the last known fix. Event-bus callbacks move the camera to the first live location, or back to
 * the last known fix when location is unavailable. Dragging the map re-enables the my-location
 * button, which hides itself again when tapped or when the camera is moved programmatically.
 */
package com.prividor.android.location;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.conversation.keyboard.BaseKeyboardFragment;
import com.prividor.android.permissions.PermissionHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnSuccessListener;

import app.core.AccountManager;
import app.location.PrividorLocationHolder;
import app.location.LocationHolder;
import app.location.LocationUnavailableEvent;

public class LocationFragment extends BaseKeyboardFragment {

    @BindView(R.id.location_frame_layout_touch_delegate)
    LocationFrameLayout _locationFrameLayoutTouchDelegate;
    @BindView(R.id.frameLayout_map)
    FrameLayout _frameLayoutMap;
    @BindView(R.id.linearLayout_map_unavailable)
    LinearLayout _linearLayoutMapUnavailable;
    @BindView(R.id.permissions_message)
    TextView _permissionsMessage;
    @BindView(R.id.linearLayout_no_map_permission)
    LinearLayout _linearLayoutNoMapPermission;
    @BindView(R.id.button_allow_location_access)
    Button _buttonAllowLocationAccess;
    /**
     * Created or looked up at most once per fragment instance; the null check in setupMapFragment
     * stops later onResume calls from adding it again.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady supplies it, so the click and touch handlers check it before use.
     */
    private GoogleMap googleMap;
    /**
     * Set to true only by the first LocationHolder event handled after the map is ready and never
     * reset, so later fixes leave the camera alone.
     */
    private boolean hasReceivedLocation;
    private Unbinder unbinder;
    /**
     * Assigned only in onMapReady, which means a non-null value also implies googleMap is set.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Moves the camera to the last known location, if there is one.
     */
    private void updateLayoutHeight() {

        // Binding the listener to the activity detaches it when the activity stops. A null
        // location means no fix is cached and the camera stays put.
        fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {

                    moveCameraTo(location);
                }
            }
        });
    }

    /**
     * Sets up the location button handling and moves to the last known location.
     */
    private void enableMyLocation() {

        // The Maps API throws SecurityException here unless location permission is granted; this
        // path is reached only after onResume has confirmed hasLocationAndStorage.
        googleMap.setMyLocationEnabled(true);

        // listener for when the MyLocation button is clicked
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                // The button hides itself after a tap and returns only when TouchMoveListener
                // detects a drag.
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Returning false lets the map still perform its default move to the user's
                // location.
                return false;
            }
        });

        updateLayoutHeight();
    }

    private void setupMapFragment() {

        if (null == mapFragment) {

            FragmentManager fragmentManager = getChildFragmentManager();

            // Looking the fragment up by tag reuses a child map fragment that the child
            // FragmentManager restored, instead of creating a second one.
            mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("SupportMapFragment.TAG");
            if (null == mapFragment) {

                mapFragment = SupportMapFragment.newInstance();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_map, mapFragment, "SupportMapFragment.TAG");
            fragmentTransaction.commit();
            // Map setup continues asynchronously in MapReadyListener.
            mapFragment.getMapAsync(new MapReadyListener());
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The binding throws IllegalStateException if unbind runs twice, so this must stay once
        // per view.
        unbinder.unbind();
    }

    @Override
    public void onPause() {

        // Balances acquire(0) in onResume. onResume acquires only when permissions are held, so this release
        // can come without a matching acquire.
        AccountManager.getInstance().getLocationManager().release(0);

        super.onPause();
    }

    @Override
    public void onResume() {

        PermissionHelper permissionHelper;

        super.onResume();

        permissionHelper = AccountManager.getInstance().getPermissionManager();

        if (!permissionHelper.hasLocationAndStorage()) {

            _linearLayoutNoMapPermission.setVisibility(View.VISIBLE);
            _permissionsMessage.setText(permissionHelper.getStorageLocationRationaleMessage());
            // The label matches the branch that onClickAllowLocationAccess will take: app settings
            // when isLocationStateChanged is true, otherwise a fresh request.
            _buttonAllowLocationAccess.setText(permissionHelper.isLocationStateChanged(this)
                    ? R.string.open_app_info
                    : R.string.allow);
            // The system dialog is launched automatically only while no rationale has been shown;
            // otherwise the user must tap the button.
            if (!permissionHelper.isLocationRationaleShown()) {

                permissionHelper.requestLocationStorage(this);
            }
        } else {

            _linearLayoutNoMapPermission.setVisibility(View.GONE);
            setupMapFragment();
            // Acquired only on this permitted path; onPause releases it unconditionally.
            AccountManager.getInstance().getLocationManager().acquire(0);
        }
    }

    @OnClick(R.id.button_allow_location_access)
    public void onClickAllowLocationAccess() {

        PermissionHelper permissionHelper = AccountManager.getInstance().getPermissionManager();
        if (permissionHelper.isLocationStateChanged(this)) {

            permissionHelper.openAppSettings(getActivity());
        } else {

            permissionHelper.requestLocationStorage(this);
        }
    }

    @OnClick(R.id.imageButton_send_location)
    public void onClickSendLocation() {

        GoogleMap map;
        LatLng target;
        LatLngBounds latLngBounds;
        double distance;

        if (null != googleMap) {

            map = googleMap;
            // The sent point is the camera's center, not the device's own location.
            target = map.getCameraPosition().target;
            latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
            // The distance is the visible latitude span in degrees; for example, a northeast
            // latitude of 52.52 and a southwest latitude of 52.50 give 0.02.
            distance = Math.abs(latLngBounds.northeast.latitude - latLngBounds.southwest.latitude);

            AccountManager.getInstance().getEventBus().post(new PrividorLocationHolder(
                    new com.prividor.android.api.Location(target.latitude, target.longitude, distance)));
        }
    }

    public void onEventMainThread(LocationUnavailableEvent event) {

        // Falls back to the last known location when the event arrives after the map is ready.
        if (null != fusedLocationClient) {

            updateLayoutHeight();
        }
    }

    public void onEventMainThread(LocationHolder location) {
        // Only the first location received moves the camera.
        if (!hasReceivedLocation && null != googleMap) {
            hasReceivedLocation = true;

            Log.d("LocationFragment", "location provider :" +
                    location.getLocation().getProvider() + "lat :" +
                    location.getLocation().getLatitude() + " lng :" +
                    location.getLocation().getLongitude());
            // Moving the camera also hides the my-location button in moveCameraTo.
            moveCameraTo(location.getLocation());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location, container, false);

        unbinder = ButterKnife.bind(this, view);

        // The wrapping layout reports drags on the map so the my-location button can reappear.
        _locationFrameLayoutTouchDelegate.setOnMoveListener(new TouchMoveListener());

        return view;
    }

    private void moveCameraTo(Location location) {

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Callers must ensure googleMap is non-null; the camera centers on the fix at zoom level
        // 15.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
    }

    private class MapReadyListener implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {

            LocationFragment.this.googleMap = googleMap;

            // A null map leaves fusedLocationClient unset and shows the unavailable layout in
            // place of the map.
            if (null != LocationFragment.this.googleMap) {

                // Created here, not in onCreateView, so its presence marks the map as ready for
                // onEventMainThread.
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                _frameLayoutMap.setVisibility(View.VISIBLE);
                _linearLayoutMapUnavailable.setVisibility(View.GONE);
                enableMyLocation();
            } else {

                _frameLayoutMap.setVisibility(View.GONE);
                _linearLayoutMapUnavailable.setVisibility(View.VISIBLE);
            }
        }
    }

    private class TouchMoveListener implements LocationFrameLayout.OnMoveListener {

        @Override
        public void onMove() {

            if (null != googleMap) {

                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }
    }
}
