/*
 * Shows an entry's two values as "(x; y)" with decimal points turned into commas, then passes the
 * entry on to the superclass. The marker offset is computed on the first call and cached.
 */
package app.chart;

import android.content.Context;
import android.widget.TextView;

import b.b.a.a.c.h;
import b.b.a.a.d.Entry;
import b.b.a.a.f.b_2;
import b.b.a.a.k.c_2;

import ru.rl.rl4.R;

public class GraphMarkerView extends h {
    public c_2 offsetValue;
    public TextView valueText;

    public GraphMarkerView (Context context, int resourceId) {
        super(context, resourceId);
        valueText = findViewById(R.id.text_marker);
    }

    @Override
    public void a(Entry entry, b_2 hgl) {
        // Values that print as 1.5 and 2.0 become "(1,5; 2,0)", with entry.b() first and entry.a()
        // second.
        valueText.setText("(" + String.valueOf(entry.b()).replace(".", ",") + "; " + String.valueOf(entry.a()).replace(".", ",") + ")");
        super.a(entry, hgl);
    }

    @Override
    public c_2 getOffset() {
        // The size read on the first call is kept. A later change in the view's width or height
        // does not move the offset.
        if (offsetValue == null)
            offsetValue = new c_2(-(getWidth() / 2f), -getHeight());

        return offsetValue;
    }
}
