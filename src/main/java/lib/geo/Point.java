package lib.geo;

/**
 * a point in a plane (x/y pair)
 */
public class Point {
    public double X;
    public double Y;

    public Point() {
        X = 0.0;
        Y = 0.0;
    }

    public Point(double x, double y) {
        this.X = x;
        this.Y = y;
    }

}
