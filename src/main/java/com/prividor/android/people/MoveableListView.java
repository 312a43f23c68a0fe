package com.prividor.android.people;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging. A long press lifts the row as a floating image;
 * moving it past the middle of a neighbour swaps the two through the Moveable adapter, and lifting
 * the finger drops it.
 */
public class MoveableListView extends ListView {

    /** An adapter whose rows can change places. */
    public interface Moveable {
        void onItemMoved(int oldPosition, int newPosition);

        boolean canMoveItem(int oldPosition, int newPosition);
    }

    /** A row view that is told when it is dropped. */
    public interface DragListener {
        void onDragFinished();
    }

    public interface OnHoverCellListener {
        Drawable onHoverCell(Drawable cell);
    }

    public interface OnItemMovedListener {
        void onItemMoved(int dragPos);
    }

    private OnHoverCellListener onHoverCellListener;
    private OnItemMovedListener onItemMovedListener;
    private boolean passUpAndCancelEventsToChildren;
    private Drawable hoverCell;
    private int mobilePosition = INVALID_POSITION;
    private long mobileItemId = INVALID_ROW_ID;
    private int lastY;

    public MoveableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position, id);
            }
        });
    }

    public void setOnHoverCellListener(OnHoverCellListener listener) {
        onHoverCellListener = listener;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        onItemMovedListener = listener;
    }

    /**
     * With true, the up or cancel that ends a drag still reaches the rows, so they can clear their
     * pressed state.
     */
    public void setPassUpAndCancelEventsToChildren(boolean pass) {
        passUpAndCancelEventsToChildren = pass;
    }

    /** The id of the row being dragged, or INVALID_ROW_ID. */
    public long getMobileItemId() {
        return mobileItemId;
    }

    private boolean startDrag(View view, int position, long id) {
        if (!(getAdapter() instanceof Moveable)) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Drawable cell = new BitmapDrawable(getResources(), bitmap);
        hoverCell = onHoverCellListener != null ? onHoverCellListener.onHoverCell(cell) : cell;
        hoverCell.setBounds(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
        mobilePosition = position;
        mobileItemId = id;
        view.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        int dy = y - lastY;
        lastY = y;
        if (hoverCell == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                Rect bounds = hoverCell.copyBounds();
                bounds.offset(0, dy);
                hoverCell.setBounds(bounds);
                swapWithNeighbour(bounds.centerY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return !passUpAndCancelEventsToChildren || super.onTouchEvent(event);
            default:
                return true;
        }
    }

    private void swapWithNeighbour(int hoverCenterY) {
        int target = mobilePosition;
        View above = getChildAt(mobilePosition - 1 - getFirstVisiblePosition());
        View below = getChildAt(mobilePosition + 1 - getFirstVisiblePosition());
        if (above != null && hoverCenterY < (above.getTop() + above.getBottom()) / 2) {
            target = mobilePosition - 1;
        } else if (below != null && hoverCenterY > (below.getTop() + below.getBottom()) / 2) {
            target = mobilePosition + 1;
        }
        Moveable adapter = (Moveable) getAdapter();
        if (target != mobilePosition && adapter.canMoveItem(mobilePosition, target)) {
            adapter.onItemMoved(mobilePosition, target);
            mobilePosition = target;
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    private void stopDrag() {
        int dragPos = mobilePosition;
        View mobileView = getChildAt(mobilePosition - getFirstVisiblePosition());
        if (mobileView instanceof DragListener) {
            ((DragListener) mobileView).onDragFinished();
        }
        hoverCell = null;
        mobilePosition = INVALID_POSITION;
        mobileItemId = INVALID_ROW_ID;
        requestLayout();
        invalidate();
        if (onItemMovedListener != null) {
            onItemMovedListener.onItemMoved(dragPos);
        }
    }

    /**
     * Rows are recycled, so after every layout only the dragged row stays hidden.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getFirstVisiblePosition() + i == mobilePosition ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
