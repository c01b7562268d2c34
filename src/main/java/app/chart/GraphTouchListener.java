/*
 * Turns one-finger vertical drags and two-finger pinches into changes of the vertical range of a
 * graph axis. The constructor picks the left or the right axis. onTouch acts only while graph.P
 * and graph.O are both true. It first hands every event to the scale detector and then tracks a
 * single active pointer. A one-pointer move shifts both axis bounds by the same amount. Once a
 * move sees two pointers, the zoomed flag stops panning until the next ACTION_DOWN. The scale
 * callback reads bounds, which onTouch creates before it feeds the detector.
 */
package app.chart;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ru.rl.rl4android.graph.RlGraph;

public class GraphTouchListener implements View.OnTouchListener {
    public ScaleGestureDetector scaleDetector;

    public RlGraph graph;
    public float lastY = Float.NaN;
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public boolean zoomed = false;
    public boolean leftAxis;
    public Rect bounds = null;

    public GraphTouchListener(boolean leftAxis, RlGraph graph) {
        this.graph = graph;
        this.leftAxis = leftAxis;

        scaleDetector = new ScaleGestureDetector(graph.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // bounds has bottom 0 and top equal to the view height, so imageViewHeight is that
                // height. With a height of 1000 and focusY 250, scrollbarBottom is 0.25 and
                // scrollbarTop is 0.75.
                float imageViewHeight = bounds.top - bounds.bottom;
                float contentBottom = detector.getFocusY() - bounds.bottom;
                float contentTop = bounds.top - detector.getFocusY();
                float scrollbarBottom = contentBottom / imageViewHeight;
                float scrollbarTop = contentTop / imageViewHeight;
                float min = (GraphTouchListener.this.leftAxis ? GraphTouchListener.this.graph.getAxisLeft() : GraphTouchListener.this.graph.getAxisRight()).B;
                float max = (GraphTouchListener.this.leftAxis ? GraphTouchListener.this.graph.getAxisLeft() : GraphTouchListener.this.graph.getAxisRight()).A;
                float scaleHeight = max - min;
                // scaleDelta is the range times (1 - factor). For a range of 0..100 and a factor
                // of 1.1 it is -10. With a view scaleY of 1, max becomes 100 - 2.5 = 97.5 and min
                // becomes 0 + 7.5 = 7.5, so spreading the fingers narrows the range to 90.
                float scaleDelta = scaleHeight - (scaleHeight * detector.getScaleFactor());

                max += scaleDelta * scrollbarBottom / GraphTouchListener.this.graph.getScaleY();
                min -= scaleDelta * scrollbarTop / GraphTouchListener.this.graph.getScaleY();

                // f sets the axis minimum, e the maximum
                if (GraphTouchListener.this.leftAxis) {
                    GraphTouchListener.this.graph.getAxisLeft().f(min);
                    GraphTouchListener.this.graph.getAxisLeft().e(max);
                } else {
                    GraphTouchListener.this.graph.getAxisRight().f(min);
                    GraphTouchListener.this.graph.getAxisRight().e(max);
                }

                GraphTouchListener.this.graph.h();
                GraphTouchListener.this.graph.invalidate();
                return true;
            }
        });
        // With quick scale off, only a two-finger pinch reaches onScale. A double-tap followed by
        // a drag does not.
        scaleDetector.setQuickScaleEnabled(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float top, bottom;
        int pointerIndex;

        // When either flag is false, the event is still consumed because the method falls through
        // to return true.
        if (graph.P && graph.O) {
            // The height is captured once, on the first handled touch, and is not refreshed if the
            // view is resized later.
            if (bounds == null) {
                bounds = new Rect();
                bounds.bottom = 0;
                bounds.top = v.getHeight();
            }

            scaleDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // zoomed is reset here, so each new gesture can pan again even after an
                    // earlier pinch.
                    lastY = event.getY(event.getActionIndex());
                    activePointerId = event.getPointerId(0);
                    zoomed = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    int pointerIndexLeaving = event.getActionIndex();
                    int pointerIdLeaving = event.getPointerId(pointerIndexLeaving);
                    if (pointerIdLeaving == activePointerId) {
                        // Choose another "active point" and adjust
                        int activePointerIndex = (pointerIndexLeaving == 0) ? 1 : 0;
                        lastY = event.getY(activePointerIndex);
                        activePointerId = event.getPointerId(activePointerIndex);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    pointerIndex = event.findPointerIndex(activePointerId);

                    // The active pointer is missing, for example after ACTION_UP has cleared it.
                    // The move is consumed without changing the axis.
                    if (pointerIndex == -1)
                        return true;

                    float y = event.getY(pointerIndex);

                    if (event.getPointerCount() < 2 && !zoomed) {
                        bottom = leftAxis ? graph.getAxisLeft().B : graph.getAxisRight().B;
                        top = leftAxis ? graph.getAxisLeft().A : graph.getAxisRight().A;

                        // A 60 px downward drag over a 0..100 range with scaleY 1 gives 60 * 100 /
                        // 100 / 1 / 6 = 10. Both bounds then shift up to 10..110, so the width of
                        // the range stays the same.
                        float amount = (y - lastY) * (top - bottom) / 100.0f / graph.getScaleY() / 6.0f;

                        if (leftAxis) {
                            graph.getAxisLeft().f(bottom + amount);
                        } else {
                            graph.getAxisRight().f(bottom + amount);
                        }
                        if (leftAxis) {
                            graph.getAxisLeft().e(top + amount);
                        } else {
                            graph.getAxisRight().e(top + amount);
                        }

                        graph.h();
                        graph.invalidate();
                        lastY = y;
                    } else {
                        // lastY is not updated while zoomed. This does no harm, because panning
                        // stays off until ACTION_DOWN resets both lastY and zoomed.
                        zoomed = true;
                    }
                    break;
                default:
                    // Actions not listed above, such as ACTION_POINTER_DOWN, are reported as not
                    // consumed.
                    return false;
            }
        }
        return true;
    }
}
