/*
 * Bottom-sheet dialog for picking a brush size with a seek bar and a color from a horizontal list,
 * with an oval preview of the current brush. Seek bar and color callbacks update the size and
 * color fields, redraw through updateBrushPreview and report to the listener given to
 * setOnBrushChangeListener. With no listener set, changes are neither applied nor reported.
 */
package com.prividor.android.photos;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BrushPropertiesDialog extends BottomSheetDialogFragment implements SeekBar.OnSeekBarChangeListener {

    private int brushColor, brushSize;
    private SeekBar sizeSeekBar;
    private ImageView brushPreview;
    private OnBrushChangeListener brushChangeListener;

    /**
     * The no-argument form leaves size and color at 0, so the preview then uses the first default
     * color and a 4-pixel oval.
     */
    public BrushPropertiesDialog(int brushSize, int brushColor) {
        this.brushSize = brushSize;
        this.brushColor = brushColor;
    }

    public BrushPropertiesDialog() {
    }

    /**
     * Tints the seek bar, moves it to the given size and shows an oval of size plus 4 pixels per
     * side, so size 10 gives 14 by 14 and size 0 still gives a 4 by 4 dot. It needs the views
     * found in onViewCreated.
     */
    private void updateBrushPreview(int size) {

        // A color of 0 means none was set, so the first entry of the adapter's default palette is
        // taken and kept in the field.
        if (brushColor == 0) brushColor = ColorPickerAdapter.defaultColors(getContext()).get(0).getColor();

        sizeSeekBar.getProgressDrawable().setColorFilter(brushColor, PorterDuff.Mode.SRC_IN);
        sizeSeekBar.getThumb().setColorFilter(brushColor, PorterDuff.Mode.SRC_IN);
        sizeSeekBar.setProgress(size);

        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        Paint paint = sd.getPaint();
        paint.setStrokeWidth(size + 4);
        sd.setIntrinsicHeight(size + 4);
        sd.setIntrinsicWidth(size + 4);
        sd.setColorFilter(brushColor, PorterDuff.Mode.SRC_IN);

        brushPreview.setImageDrawable(sd);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setBrushColor(int brushColor) {
        this.brushColor = brushColor;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // We can not do anything if the user didn't provide a valid brush change listener

        if (seekBar.getId() != R.id.sbSize || brushChangeListener == null)
            return;

        // Brush sizes below 4 are raised to 4
        if (progress < 4) {
            // Snapping the bar to 4 calls this method again with progress 4, which then records
            // and reports the size, so no value below 4 reaches the listener.
            sizeSeekBar.setProgress(4);
            return;
        }

        brushSize = progress;
        brushChangeListener.onBrushSizeChanged(progress);

        // Update the brush preview
        updateBrushPreview(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brush_properties_dialog, container, false);
    }

    /**
     * Draws the starting preview before registering the seek bar listener, so that preview's
     * setProgress call is not handled as a size change. It then fills the color list, passing in
     * the current color.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.rvColors);
        sizeSeekBar = view.findViewById(R.id.sbSize);
        brushPreview = view.findViewById(R.id.imgBrushSize);

        // Update the preview
        updateBrushPreview(brushSize);

        // Listen to size change progress
        sizeSeekBar.setOnSeekBarChangeListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity(), brushColor);
        colorPickerAdapter.setListener(new ColorPickerAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // Color choices are ignored entirely when no listener is set. The listener
                // receives the picked color unchanged, even when it is black and the preview uses
                // another color.
                if (brushChangeListener != null) {
                    brushChangeListener.onBrushColorChanged(color);

                    // Black is shown in the preview as the darkest gray.

                    if (ContextCompat.getColor(getContext(), R.color.black) == color) {
                        brushColor = ContextCompat.getColor(getContext(), R.color.prividor_darkestGray);
                    } else {
                        brushColor = color;
                    }

                    updateBrushPreview(brushSize);
                }
            }
        });
        recyclerView.setAdapter(colorPickerAdapter);
    }

    public void setOnBrushChangeListener(OnBrushChangeListener brushChangeListener) {
        this.brushChangeListener = brushChangeListener;
    }

    public interface OnBrushChangeListener {
        void onBrushSizeChanged(int size);

        void onBrushColorChanged(int color);
    }
}
