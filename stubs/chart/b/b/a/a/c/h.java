// Stand-in for the chart library that no registry serves: a view from a layout that the chart
// draws at the highlighted value.
package b.b.a.a.c;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import b.b.a.a.d.Entry;
import b.b.a.a.f.b_2;
import b.b.a.a.k.c_2;

public class h extends RelativeLayout {

    public h(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called with the highlighted value before each draw; subclasses fill their views first. */
    public void a(Entry entry, b_2 highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the view's top left goes, relative to the value's point. */
    public c_2 getOffset() {
        return new c_2(0f, 0f);
    }

    /** Draws the view with its offset from the point (x, y). */
    public void draw(Canvas canvas, float x, float y) {
        c_2 offset = getOffset();
        int saved = canvas.save();
        canvas.translate(x + offset.x, y + offset.y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
