// Stand-in for the chart library that no registry serves: the chart's legend switch. The callers
// switch it off and show their own legend, so the stand-in draws none.
package b.b.a.a.c;

public class Legend {
    /** Whether the legend is shown. */
    public boolean a = true;
}
