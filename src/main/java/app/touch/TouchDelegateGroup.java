/*
 * Lets several child views of one parent each get an enlarged touch area, although a View holds
 * only one TouchDelegate. expandClickArea sets the click listener and adds a delegate for the
 * view's hit rect, widened by margin above and below. An existing plain delegate and the new one
 * are wrapped together in a group. The group's onTouchEvent passes each event to every delegate it
 * holds.
 */
package app.touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class similar to standard TouchDelegate, but composed of multiple
 * delegates (delegates map).
 */
public class TouchDelegateGroup extends TouchDelegate {
    /**
     * Shared empty rect for the base constructor; the base class's own area goes unused because
     * onTouchEvent is overridden.
     */
    public static final Rect bounds = new Rect();
    public Map<Integer, TouchDelegate> delegates = new LinkedHashMap<>();

    public static void expandClickArea(final View view, final View container,
                                       final View.OnClickListener clickListener,
                                       final int margin) {
        // Posted to the container so that the hit rect is read after layout has placed the view.
        container.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.setOnClickListener(clickListener);
                view.getHitRect(rect);
                rect.top -= margin;
                rect.bottom += margin;
                if (view.getParent() instanceof View) {
                    View parent = ((View) view.getParent());
                    TouchDelegate newDelegate = new TouchDelegate(rect, view);
                    TouchDelegate tdg = parent.getTouchDelegate();
                    if (tdg == null) {
                        tdg = newDelegate;
                    } else {
                        if (!(tdg instanceof TouchDelegateGroup))
                        {
                            TouchDelegateGroup group = new TouchDelegateGroup(view);
                            // The wrapped delegate is keyed by identity hash and new ones by view
                            // id, so a later call for the same id replaces its delegate.
                            group.delegates.put(System.identityHashCode(tdg), tdg);
                            group.delegates.put(view.getId(), newDelegate);
                            tdg = group;
                        } else
                            ((TouchDelegateGroup) tdg).delegates.put(view.getId(), newDelegate);
                    }
                    parent.setTouchDelegate(tdg);
                }
            }
        });
    }

    public TouchDelegateGroup(View view) {
        super(bounds, view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean ret = false;
        // every delegate sees the event at its original location
        for (TouchDelegate tdg : delegates.values()) {
            // A forwarding TouchDelegate rewrites the event location, so it is reset before each
            // delegate. Every delegate is tried even after one returns true.
            event.setLocation(x, y);
            if (tdg.onTouchEvent(event)) ret = true;
        }
        return ret;
    }
}
