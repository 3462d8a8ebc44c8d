// Stand-in for the jdiemke Delaunay triangulation library (io.github.jdiemke.triangulation): a
// point in the plane.
package io.github.jdiemke.triangulation;

public class Vector2D {
    public final double x;
    public final double y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Vector2D[" + x + ", " + y + "]";
    }
}
