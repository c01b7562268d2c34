package app.touch;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * A class, that can be used as a TouchListener on any view (e.g. a Button).
 * It cyclically runs a clickListener, emulating keyboard-like behaviour. First
 * click is fired immediately, next one after the initialInterval, and subsequent
 * ones after the normalInterval.
 */
public class RepeatTouchListener implements View.OnTouchListener {
    /**
     * Bound to the looper of the thread that builds the listener, so the repeat runnable and the
     * clicks it fires run on that thread.
     */
    public Handler handler = new Handler();
    public int initialDelay;
    public final int repeatInterval;
    public View view;
    public final View.OnClickListener clickListener;
    public Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (view.isEnabled()) {
                // The next tick is queued before onClick, so a click that disables the view stops
                // repeating on the following tick.
                handler.postDelayed(this, repeatInterval);
                clickListener.onClick(view);
            } else {
                // if the view was disabled, remove the callback
                handler.removeCallbacks(repeatRunnable);
                view.setPressed(false);
                view = null;
            }
        }
    };

    public RepeatTouchListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        // Zero is accepted and repeats on the next handler turn.
        if (initialInterval < 0 || normalInterval < 0) throw new IllegalArgumentException("negative intervals");
        initialDelay = initialInterval;
        repeatInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing first keeps a second ACTION_DOWN from leaving two repeat runnables
                // queued.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                // Only one view is tracked at a time; a later touch on another view takes over.
                this.view = view;
                view.setPressed(true);
                clickListener.onClick(view);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                // the view is already cleared when repeating stopped on a disabled view
                if (this.view != null) {
                    this.view.setPressed(false);
                }
                this.view = null;
                return true;
        }
        // Moves and other actions are not consumed.
        return false;
    }
}
