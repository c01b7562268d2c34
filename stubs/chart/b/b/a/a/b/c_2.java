// Stand-in for the chart library that no registry serves: a chart View with an x axis, a left and
// a right y axis, a visible x window that can be dragged and pinched, and a marker on the tapped
// value. Subclasses draw the data sets.
package b.b.a.a.b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import b.b.a.a.c.Legend;
import b.b.a.a.c.XAxis;
import b.b.a.a.c.YAxis;
import b.b.a.a.c.h;
import b.b.a.a.d.Entry;
import b.b.a.a.d.LineDataSet;
import b.b.a.a.f.b_2;
import b.b.a.a.g.b.ILineDataSet;
import b.b.a.a.j.AxisRenderer;
import b.b.a.a.k.Utils;

public abstract class c_2 extends View {
    /** Whether a drag moves the x window, and whether a pinch zooms it. */
    public boolean O = true, P = true;
    /** Whether the content area keeps the offsets that a_2 sets instead of computing them. */
    public boolean o0;

    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    protected final YAxis axisRight = new YAxis();
    private final AxisRenderer xAxisRenderer = new AxisRenderer();
    private final AxisRenderer rendererLeft = new AxisRenderer();
    private final AxisRenderer rendererRight = new AxisRenderer();
    private final Legend legend = new Legend();
    protected b.b.a.a.d.d_2<? extends ILineDataSet> data;
    private h marker;
    private b_2 highlight;

    /** The area the data is drawn in, in pixels of this view. */
    protected final RectF content = new RectF();
    private float extraLeft, extraTop, extraRight, extraBottom;
    private final float[] customOffsets = new float[4];

    /** The visible x window: its left value, the zoom (full range / visible range), its limits. */
    private float windowLeft;
    private float zoom = 1f;
    private float minVisibleRange = 0f;
    private float maxVisibleRange = Float.MAX_VALUE;

    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private float lastX, downX;
    private boolean moved;

    public c_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!P) return false;
                float fraction = (detector.getFocusX() - content.left) / content.width();
                float focus = windowLeft + fraction * visibleRange();
                zoom *= detector.getScaleFactor();
                limitWindow();
                windowLeft = focus - fraction * visibleRange();
                limitWindow();
                invalidate();
                return true;
            }
        });
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public AxisRenderer getRendererLeftYAxis() {
        return rendererLeft;
    }

    public AxisRenderer getRendererRightYAxis() {
        return rendererRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMarker(h marker) {
        this.marker = marker;
    }

    public void setDragEnabled(boolean enabled) {
        O = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        P = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        // The stand-in draws no grid background; the callers only switch it off.
    }

    public void setPinchZoom(boolean enabled) {
        // A pinch zooms x only, which is what the callers ask for (false).
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        // The y range follows the data, not the visible window, which is what the callers ask for.
    }

    public void setDescription(String description) {
        // The stand-in draws no description; the callers only pass null.
    }

    /** Extra room around the content area, in dp. */
    public void setExtraLeftOffset(float offset) {
        extraLeft = Utils.d(offset);
    }

    public void setExtraTopOffset(float offset) {
        extraTop = Utils.d(offset);
    }

    public void setExtraRightOffset(float offset) {
        extraRight = Utils.d(offset);
    }

    public void setExtraBottomOffset(float offset) {
        extraBottom = Utils.d(offset);
    }

    /** In pixels. */
    public float getExtraRightOffset() {
        return extraRight;
    }

    public float getExtraBottomOffset() {
        return extraBottom;
    }

    public void setData(b.b.a.a.d.d_2<? extends ILineDataSet> data) {
        this.data = data;
        h();
    }

    public b.b.a.a.d.d_2<? extends ILineDataSet> getData() {
        return data;
    }

    /** Takes the axis ranges from the data again, then the offsets, and redraws. */
    public void h() {
        if (data == null) return;
        xAxis.calculate(data.xMin, data.xMax);
        axisLeft.calculate(data.yMin(YAxis.AxisDependency.LEFT), data.yMax(YAxis.AxisDependency.LEFT));
        axisRight.calculate(data.yMin(YAxis.AxisDependency.RIGHT), data.yMax(YAxis.AxisDependency.RIGHT));
        b();
        limitWindow();
        invalidate();
    }

    /**
     * The offsets step: places the content area inside the view, leaving room for the axes'
     * labels and the extra offsets.
     */
    public void b() {
        if (o0) {
            content.set(customOffsets[0], customOffsets[1], getWidth() - customOffsets[2],
                    getHeight() - customOffsets[3]);
            return;
        }
        float left = extraLeft, top = extraTop, right = extraRight, bottom = extraBottom;
        if (axisLeft.a && axisLeft.t) left += axisLeft.h(rendererLeft.e);
        if (axisRight.a && axisRight.t) right += axisRight.h(rendererRight.e);
        if (xAxis.a && xAxis.t) {
            Paint.FontMetrics fm = xAxisRenderer.e.getFontMetrics();
            xAxis.F = fm.descent - fm.ascent;
            if (xAxis.J == 2) bottom += xAxis.F + xAxisRenderer.offset;
            else top += xAxis.F + xAxisRenderer.offset;
        }
        float min = Utils.d(15f);
        content.set(Math.max(min, left), Math.max(min, top), getWidth() - Math.max(min, right),
                getHeight() - Math.max(min, bottom));
    }

    /** Fixed offsets of the content area, used while o0 is set. */
    void setViewPortOffsets(float left, float top, float right, float bottom) {
        customOffsets[0] = left;
        customOffsets[1] = top;
        customOffsets[2] = right;
        customOffsets[3] = bottom;
        b();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        b();
    }

    /** Highlights a value, or clears the highlight with null. */
    public void f(b_2 highlight, boolean callListener) {
        this.highlight = highlight;
        invalidate();
    }

    /** Shows the whole x range. */
    public void m() {
        zoom = 1f;
        windowLeft = xAxis.B;
        limitWindow();
        invalidate();
    }

    /** Moves the visible window so that it starts at x. */
    public void o(float x) {
        windowLeft = x;
        limitWindow();
        invalidate();
    }

    public void setVisibleXRangeMinimum(float range) {
        minVisibleRange = range;
        limitWindow();
    }

    public void setVisibleXRangeMaximum(float range) {
        maxVisibleRange = range;
        limitWindow();
    }

    /** The x zoom: the whole x range over the visible one. */
    @Override
    public float getScaleX() {
        return zoom;
    }

    protected float visibleRange() {
        return (xAxis.A - xAxis.B) / zoom;
    }

    private void limitWindow() {
        float range = xAxis.A - xAxis.B;
        float minZoom = Math.max(1f, range / maxVisibleRange);
        float maxZoom = minVisibleRange > 0f ? range / minVisibleRange : Float.MAX_VALUE;
        zoom = Math.min(Math.max(minZoom, zoom), maxZoom);
        windowLeft = Math.max(xAxis.B, Math.min(windowLeft, xAxis.A - visibleRange()));
    }

    /** Pixel x of value x. */
    protected float toPixelX(float x) {
        return content.left + (x - windowLeft) / visibleRange() * content.width();
    }

    /** Pixel y of value y on the set's axis. */
    protected float toPixelY(LineDataSet set, float y) {
        YAxis axis = set.d == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
        return content.bottom - (y - axis.B) / (axis.A - axis.B) * content.height();
    }

    protected float windowLeft() {
        return windowLeft;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) return false;
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) moved = true;
                if (moved && O && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    windowLeft -= (event.getX() - lastX) / content.width() * visibleRange();
                    limitWindow();
                    invalidate();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) highlightNearest(event.getX(), event.getY());
                break;
        }
        return true;
    }

    /** Highlights the shown value nearest to the pixel (x, y), of the sets that allow it. */
    private void highlightNearest(float x, float y) {
        b_2 nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < data.i.size(); i++) {
            LineDataSet set = (LineDataSet) data.i.get(i);
            if (!set.n || !set.e_3) continue;
            for (int j = 0; j < set.z(); j++) {
                Entry entry = set.O(j);
                float dx = toPixelX(entry.b()) - x, dy = toPixelY(set, entry.a()) - y;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    nearest = new b_2(entry, i);
                }
            }
        }
        f(nearest, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || content.width() <= 0 || content.height() <= 0) return;
        float right = windowLeft + visibleRange();
        xAxisRenderer.drawX(canvas, xAxis, content, windowLeft, right);
        rendererLeft.drawY(canvas, axisLeft, content, true);
        rendererRight.drawY(canvas, axisRight, content, false);
        int saved = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(saved);
        if (marker == null || highlight == null || highlight.dataSetIndex >= data.i.size()) return;
        LineDataSet set = (LineDataSet) data.i.get(highlight.dataSetIndex);
        Entry entry = highlight.entry;
        if (!set.n || !set.e_3 || entry.b() < windowLeft || entry.b() > right) return;
        marker.a(entry, highlight);
        marker.draw(canvas, toPixelX(entry.b()), toPixelY(set, entry.a()));
    }

    /** Draws the data sets inside the content area. */
    protected abstract void drawData(Canvas canvas);
}
