// Stand-in for the chart library that no registry serves: the line chart, drawing each shown data
// set as a line through its values, with points and value labels where the set asks for them.
package b.b.a.a.b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import b.b.a.a.d.Entry;
import b.b.a.a.d.LineDataSet;
import b.b.a.a.g.b.ILineDataSet;
import b.b.a.a.k.Utils;

import java.util.Locale;

public class d_2 extends c_2 {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public d_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setTextSize(Utils.d(9f));
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float from = windowLeft(), to = from + visibleRange();
        for (ILineDataSet item : data.i) {
            LineDataSet set = (LineDataSet) item;
            if (!set.n || set.z() == 0) continue;
            // only the values in the window, and one beyond each end so the line reaches the edges
            int first = 0, last = set.z() - 1;
            while (first < last && set.O(first + 1).b() < from) first++;
            for (int i = first; i < last; i++) {
                if (set.O(i).b() > to) {
                    last = i;
                    break;
                }
            }
            path.reset();
            for (int i = first; i <= last; i++) {
                Entry entry = set.O(i);
                float x = toPixelX(entry.b()), y = toPixelY(set, entry.a());
                if (i == first) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            linePaint.setColor(set.D());
            linePaint.setStrokeWidth(set.lineWidth);
            linePaint.setPathEffect(set.G);
            canvas.drawPath(path, linePaint);
            for (int i = first; i <= last; i++) {
                Entry entry = set.O(i);
                float x = toPixelX(entry.b()), y = toPixelY(set, entry.a());
                if (set.I) {
                    int color = set.B.isEmpty() ? set.D() : set.B.get(i % set.B.size());
                    pointPaint.setColor(color);
                    canvas.drawCircle(x, y, set.D, pointPaint);
                    if (set.C != color) {
                        pointPaint.setColor(set.C);
                        canvas.drawCircle(x, y, set.D / 2f, pointPaint);
                    }
                }
                if (set.j_2 && !set.b_4.isEmpty()) {
                    valuePaint.setColor(set.b_4.get(i % set.b_4.size()));
                    canvas.drawText(String.format(Locale.getDefault(), "%.1f", entry.a()), x,
                            y - set.D - Utils.d(2f), valuePaint);
                }
            }
        }
    }
}
