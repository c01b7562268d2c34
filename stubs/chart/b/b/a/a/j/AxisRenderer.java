// Stand-in for the chart library that no registry serves: draws an axis' line, grid lines and
// labels around the chart's content area.
package b.b.a.a.j;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import b.b.a.a.c.XAxis;
import b.b.a.a.c.YAxis;
import b.b.a.a.k.Utils;

public class AxisRenderer {
    /** Label paint; its text size sets the room the labels take. */
    public final Paint e = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint();
    /** Gap between labels and the content area. */
    public final float offset = Utils.d(5f);

    public AxisRenderer() {
        e.setTextSize(Utils.d(10f));
        line.setColor(Color.GRAY);
        line.setStrokeWidth(Utils.d(1f));
    }

    /** Draws the x axis for the visible values from..to. */
    public void drawX(Canvas canvas, XAxis axis, RectF content, float from, float to) {
        if (!axis.a) return;
        boolean bottom = axis.J == 2;
        float edge = bottom ? content.bottom : content.top;
        canvas.drawLine(content.left, edge, content.right, edge, line);
        axis.computeLabels(from, to);
        e.setColor(axis.e);
        e.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = e.getFontMetrics();
        float baseline = bottom ? content.bottom + offset - fm.ascent : content.top - offset - fm.descent;
        for (int i = 0; i < axis.labels.length; i++) {
            float x = content.left + (axis.labels[i] - from) / (to - from) * content.width();
            if (axis.r) canvas.drawLine(x, content.top, x, content.bottom, line);
            if (!axis.t) continue;
            String text = axis.label(i);
            if (axis.I) {
                float half = e.measureText(text) / 2f;
                x = Math.max(content.left + half, Math.min(content.right - half, x));
            }
            canvas.drawText(text, x, baseline, e);
        }
    }

    /** Draws a y axis on the left or the right of the content area. */
    public void drawY(Canvas canvas, YAxis axis, RectF content, boolean left) {
        if (!axis.a) return;
        float edge = left ? content.left : content.right;
        canvas.drawLine(edge, content.top, edge, content.bottom, line);
        axis.computeLabels(axis.B, axis.A);
        e.setColor(axis.e);
        e.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = e.getFontMetrics();
        float x = left ? content.left - offset : content.right + offset;
        for (int i = 0; i < axis.labels.length; i++) {
            float y = content.bottom - (axis.labels[i] - axis.B) / (axis.A - axis.B) * content.height();
            if (axis.r) canvas.drawLine(content.left, y, content.right, y, line);
            if (axis.t) canvas.drawText(axis.label(i), x, y - (fm.ascent + fm.descent) / 2f, e);
        }
    }
}
