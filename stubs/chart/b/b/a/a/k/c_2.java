// Stand-in for the chart library that no registry serves: a point in pixels (the marker offset).
package b.b.a.a.k;

public class c_2 {
    public float x;
    public float y;

    public c_2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
