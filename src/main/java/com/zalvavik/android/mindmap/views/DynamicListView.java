/*
 * List view that lets the user drag a row to a new place among the NodeAdapter's nodes. startDrag
 * snapshots the touched row into a tinted bitmap, which dispatchDraw paints over the list, and
 * hides the real row. Touch moves shift that bitmap, checkSwap exchanges the dragged node with a
 * neighbour once the bitmap passes it, and scrolling near an edge lets the drag continue. Rows are
 * tracked by adapter item id, because positions change during swaps and scrolling. On release
 * finishDrag animates the bitmap onto the row's slot and passes the final index to the hosting
 * MainActivity, deferring the drop until the scroll listener reports idle if the list is still
 * moving.
 */
package com.zalvavik.android.mindmap.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalvavik.android.mindmap.NodeAdapter;
import com.zalvavik.android.mindmap.activities.MainActivity;

import java.util.Collections;

public class DynamicListView extends ListView {
    private BitmapDrawable hoverDrawable;
    private Rect originalRect;
    private Rect hoverRect;
    /**
     * Touch coordinates in view pixels. downY is reset to lastY after every swap, so lastY - downY
     * is the movement since the last swap.
     */
    private int lastY = -1;
    private int downY = -1;
    private int downX = -1;

    /**
     * Accumulated shift added to the hover rectangle's top. Each swap's delta is added to it, so
     * the drawable stays under the finger after downY is reset.
     */
    private int scrollOffset = 0;
    private boolean dragging = false;
    private boolean autoScrolling = false;
    /**
     * Distance passed to smoothScrollBy for each edge scroll, computed in init as 100 divided by
     * the display density; a density-2 screen gives 50.
     */
    private int scrollStep;

    /**
     * Item ids of the dragged row and of its neighbours, with -1 meaning none; views are looked up
     * by these ids, so each node needs its own id.
     */
    private long aboveItemId = -1;
    private long mobileItemId = -1;
    private long belowItemId = -1;
    /**
     * Id of the pointer that started the gesture; moves from other pointers are ignored, and
     * lifting this one ends the drag.
     */
    private int activePointerId = -1;
    /**
     * Set when a drop must wait for scrolling to stop or for the row to scroll back into view; the
     * scroll listener retries finishDrag when scrolling goes idle.
     */
    private boolean pendingDrop = false;
    /**
     * Copy of the list's scroll state for finishDrag, updated by scrollListener.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;


    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        this.setOnScrollListener(scrollListener);
        scrollStep = (int) (100 / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Watches the visible range. During a drag, a change in the first visible item or in the end
     * of the visible range refreshes the neighbour ids and rechecks for a swap, because scrolling
     * moves rows under a finger that has not moved.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        private int previousFirstVisibleItem = -1;
        private int previousVisibleItemCount = -1;
        private int firstVisibleItem;
        private int visibleItemCount;
        private int scrollState;

        // Runs on each scroll state change. Once the list is idle with rows visible, it either
        // scrolls another step if the hover is still at an edge or completes a deferred drop.
        private void handleScrollIdle() {
            if (visibleItemCount <= 0 || scrollState != OnScrollListener.SCROLL_STATE_IDLE)
                return;
            if (dragging && autoScrolling) {
                autoScroll();
            } else if (pendingDrop) {
                finishDrag();
            }
        }

        public void checkFirstItemChanged() {
            if (firstVisibleItem != previousFirstVisibleItem) {
                if (dragging && mobileItemId != -1) {
                    updateNeighbors(mobileItemId);
                    checkSwap();
                }
            }
        }

        public void checkCountChanged() {
            if (firstVisibleItem + visibleItemCount != previousFirstVisibleItem +
                    previousVisibleItemCount) {
                if (dragging && mobileItemId != -1) {
                    updateNeighbors(mobileItemId);
                    checkSwap();
                }
            }
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            // On the first callback the previous values are seeded with the current ones, so
            // neither change check fires on that call.
            previousFirstVisibleItem = 
                    previousFirstVisibleItem == -1 ? firstVisibleItem : previousFirstVisibleItem;
            previousVisibleItemCount =
                    previousVisibleItemCount == -1 ? visibleItemCount : previousVisibleItemCount;

            checkFirstItemChanged();
            checkCountChanged();

            previousFirstVisibleItem = this.firstVisibleItem;
            previousVisibleItemCount = this.visibleItemCount;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            this.scrollState = state;
            DynamicListView.this.scrollState = state;

            handleScrollIdle();
        }
    };

    /**
     * Interpolates each edge linearly for the drop animation; fraction 0.5 from top 100 to 160
     * gives 130, and the int cast truncates toward zero.
     */
    private static final TypeEvaluator<Rect> boundsEvaluator = new TypeEvaluator<Rect>() {
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction));
        }

        public int interpolate(int start, int end, float fraction) {
            return (int) (start + fraction * (end - start));
        }
    };

    private void swapItems(int from, int to) {
        NodeAdapter adapter = (NodeAdapter) getAdapter();
        // Out-of-range indexes, including -1 from positionOf, leave the list unchanged.
        if (from < 0 || from >= adapter.nodes.size() || to < 0 || to >= adapter.nodes.size()) {
            return;
        }
        Collections.swap(adapter.nodes, from, to);
    }

    /**
     * The hidden row is restored and the hover drawable cleared only if a drag was in progress;
     * the flags and the pointer are reset either way.
     */
    private void cancelDrag() {
        View mobileView = getViewForId(mobileItemId);

        if (dragging) {
            aboveItemId = -1;
            mobileItemId = -1;
            belowItemId = -1;
            if (mobileView != null) {
                mobileView.setVisibility(View.VISIBLE);
            }
            hoverDrawable = null;
            invalidate();
        }
        dragging = false;
        autoScrolling = false;
        activePointerId = -1;
    }
    
    private void finishDrag() {
        final View mobileView = getViewForId(mobileItemId);

        if (!dragging && !pendingDrop) {
            cancelDrag();
            return;
        }
        dragging = false;
        pendingDrop = false;
        autoScrolling = false;
        activePointerId = -1;

        // While the list is still moving, the drop waits, and handleScrollIdle calls finishDrag
        // again once scrolling stops; pendingDrop lets that second call pass the check above.
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            pendingDrop = true;
            return;
        }

        int newPosition = -1;
        NodeAdapter adapter = (NodeAdapter) getAdapter();
        // Finds the dragged node's adapter position by id. If several positions match, the last
        // one wins, and the result stays -1 if none does.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == mobileItemId){
                newPosition =  i;
            }
        }

        // The dragged row is off screen, so the list scrolls to it after the current event and the
        // drop is retried when scrolling settles.
        if (mobileView == null) {
            final int positionToFinish = newPosition;
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollToPosition(positionToFinish);
                }
            });
            pendingDrop = true;
            return;
        }

        // The hover animates from its current bounds to the row's present slot, keeping its
        // original left edge.
        hoverRect.offsetTo(originalRect.left, mobileView.getTop());
        ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(hoverDrawable, "bounds",
                boundsEvaluator, hoverRect);
        hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }
        });

        final int finalPosition = newPosition;
        hoverViewAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the animation the real row is shown again, the hover is dropped and touch
                // is re-enabled before the move is handed over.
                aboveItemId = -1;
                mobileItemId = -1;
                belowItemId = -1;
                mobileView.setVisibility(View.VISIBLE);
                hoverDrawable = null;
                setEnabled(true);
                invalidate();

                // Let the hosting activity move the node to its new position
                ((MainActivity)getContext()).moveSelectedItem(finalPosition);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The list stays disabled while the drop animates and is re-enabled in
                // onAnimationEnd.
                setEnabled(false);
            }
        });
        hoverViewAnimator.start();
    }

    private void updateNeighbors(long mobileItemId) {
        // Neighbours come from the adapter positions next to the visible dragged row. When that
        // row is not visible the position is -1, so the lookups use -2 and 0.
        int position = getPositionForId(mobileItemId);

        NodeAdapter adapter = (NodeAdapter) getAdapter();

        aboveItemId = adapter.getItemId(position - 1);
        belowItemId = adapter.getItemId(position + 1);
    }

    /**
     * Records the row's bounds as originalRect, the fixed base for all later hover offsets, and
     * starts hoverRect as a copy of it.
     */
    private BitmapDrawable createHoverDrawable(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();

        Bitmap bitmap = createHoverBitmap(view);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        originalRect = new Rect(left, top, left + width, top + height);
        hoverRect = new Rect(originalRect);
        drawable.setBounds(hoverRect);

        return drawable;
    }
    
    private Bitmap createViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Paints a translucent blue fill (alpha 210 of 255) and a 15-pixel border over the row
     * snapshot to mark it as held.
     */
    private Bitmap createHoverBitmap(View view) {
        Bitmap bitmap = createViewBitmap(view);

        Canvas canvas = new Canvas(bitmap);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(15);
        borderPaint.setColor(Color.parseColor("#0091ea"));

        int argb = Color.parseColor("#00b0ff");
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(argb);
        fillPaint.setAlpha(210);
        
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(rect, fillPaint);
        canvas.drawRect(rect, borderPaint);
        
        return bitmap;
    }

    /**
     * Any exception from the lookup becomes -1, which swapItems rejects as out of range.
     */
    private int positionOf(View view) {
        try {
            return getPositionForView(view);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Compares where the hover's top would be with the neighbours' tops. With originalRect.top
     * 200, scrollOffset 0 and a finger moved down 70, the top is 270, so a row below whose top is
     * 260 is swapped in.
     */
    private void checkSwap() {
        int delta = lastY - downY;
        int hoverRectTop = originalRect.top + scrollOffset + delta;
        
        View belowView = getViewForId(belowItemId);
        View mobileView = getViewForId(mobileItemId);
        View aboveView = getViewForId(aboveItemId);

        if (mobileView == null) {
            return;
        }

        boolean isBelow = (belowView != null) && (hoverRectTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (hoverRectTop < aboveView.getTop());

        // Before swapping, any active selection mode in MainActivity is ended.
        if (isBelow || isAbove) {

            ((MainActivity)getContext()).finishActionMode();

            final long switchItemId = isBelow ? belowItemId : aboveItemId;
            View switchView = isBelow ? belowView : aboveView;

            int mobilePos = positionOf(mobileView);
            if (switchView == null) {
                updateNeighbors(mobileItemId);
                return;
            }

            int switchPos = positionOf(switchView);

            // Only the adapter's list is swapped; the item ids travel with the nodes, so the
            // dragged id now sits at switchPos.
            swapItems(mobilePos, switchPos);

            BaseAdapter adapter = (BaseAdapter) getAdapter();
            adapter.notifyDataSetChanged();

            // Resetting downY restarts the delta from zero, and onPreDraw folds the old delta into
            // scrollOffset so the hover does not jump.
            downY = lastY;

            final int switchViewStartTop = switchView.getTop();

            // Notifying the adapter rebinds the rows, so the old mobile view now shows the
            // neighbour and the old switch view shows the dragged node; visibility is exchanged to
            // keep the dragged node's slot empty.
            mobileView.setVisibility(View.VISIBLE);
            switchView.setVisibility(View.INVISIBLE);

            updateNeighbors(mobileItemId);

            final ViewTreeObserver observer = getViewTreeObserver();
            // Runs before the next frame after relayout: it removes itself, updates scrollOffset
            // and slides the neighbour from its old top to its new one over 150 ms. A neighbour
            // that was at 260 and is now laid out at 200 starts translated by 60 and animates to
            // 0.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }
                    observer.removeOnPreDrawListener(this);

                    scrollOffset = scrollOffset + delta;

                    View switchView = getViewForId(switchItemId);
                    if (switchView == null) {
                        return true;
                    }

                    final int switchViewNewTop = switchView.getTop();
                    final int switchViewDelta = switchViewStartTop - switchViewNewTop;

                    switchView.setTranslationY(switchViewDelta);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(switchView,
                            View.TRANSLATION_Y, 0);
                    animator.setDuration(150);
                    animator.start();

                    return true;
                }
            });
        }
    }

    /**
     * autoScrolling stays true only while scrollIfNearEdge actually scrolled, so handleScrollIdle
     * keeps stepping until the hover leaves the edge or the list runs out.
     */
    private void autoScroll() {
        autoScrolling = scrollIfNearEdge(hoverRect);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The hover is drawn after the children so it stays on top of the rows.
        if (hoverDrawable != null) {
            hoverDrawable.draw(canvas);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before Ice Cream Sandwich, dragging is off and touches go straight to ListView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The index of the lifted pointer comes from the action's high bits; only lifting
                // the pointer that started the gesture drops the row.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    finishDrag();
                }
                break;

            case MotionEvent.ACTION_UP:
                finishDrag();
                break;

            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;

            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    break;
                }

                pointerIndex = event.findPointerIndex(activePointerId);
                lastY = (int) event.getY(pointerIndex);

                int delta = lastY - downY;
                // While dragging, the move is consumed and ListView never sees it, so the list
                // does not scroll under the finger; autoScrolling is cleared first so autoScroll
                // reflects only this position.
                if (dragging) {
                    hoverRect.offsetTo(originalRect.left, originalRect.top + delta + scrollOffset);
                    hoverDrawable.setBounds(hoverRect);
                    invalidate();

                    checkSwap();
                    autoScrolling = false;
                    autoScroll();
                    return false;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Returns -1 whenever the row is not among the visible children.
     */
    public int getPositionForId(long mobileItemId) {
        View v = getViewForId(mobileItemId);
        if (v == null) {
            return -1;
        } else {
            return positionOf(v);
        }
    }

    /**
     * Scans only the visible children, mapping child i to adapter position firstVisiblePosition +
     * i, so rows scrolled off screen give null.
     */
    public View getViewForId(long itemId) {
        int firstVisiblePosition = getFirstVisiblePosition();
        NodeAdapter adapter = ((NodeAdapter) getAdapter());
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (adapter.getItemId(firstVisiblePosition + i) == itemId) {
                return v;
            }
        }
        return null;
    }

    /**
     * Scrolls one step up when the hover touches the top and the list is not at its start. It
     * scrolls one step down when the hover's bottom reaches the view's height and more content
     * remains; with a height of 800, a top of 750 and a hover height of 80, the bottom is 830, so
     * it scrolls down. Returns whether it scrolled.
     */
    public boolean scrollIfNearEdge(Rect hoverRect) {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();

        int top = hoverRect.top;

        int hoverViewHeight = hoverRect.height();

        if (top <= 0 && offset > 0) {
            this.smoothScrollBy(-scrollStep, 0);
            return true;
        }

        if (top + hoverViewHeight >= height && (offset + extent) < range) {
            this.smoothScrollBy(scrollStep, 0);
            return true;
        }

        return false;
    }


    /**
     * Must follow an ACTION_DOWN, so that downX and downY name a row. The row under that point
     * becomes the dragged row: its bitmap becomes the hover, the row itself is hidden, and its
     * neighbours are looked up.
     */
    public void startDrag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrollOffset = 0;

            int downPosition = pointToPosition(downX, downY);
            int firstVisiblePosition = getFirstVisiblePosition();
            final View downView = getChildAt(downPosition - firstVisiblePosition);

            mobileItemId = getAdapter().getItemId(downPosition);

            hoverDrawable = createHoverDrawable(downView);

            downView.setVisibility(View.INVISIBLE);
            dragging = true;

            updateNeighbors(mobileItemId);
        }
    }
}
