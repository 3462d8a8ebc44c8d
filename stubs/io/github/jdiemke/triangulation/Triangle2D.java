// Stand-in for the jdiemke Delaunay triangulation library (io.github.jdiemke.triangulation): a
// triangle whose corners are points of the input set.
package io.github.jdiemke.triangulation;

public class Triangle2D {
    public final Vector2D a;
    public final Vector2D b;
    public final Vector2D c;

    public Triangle2D(Vector2D a, Vector2D b, Vector2D c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /**
     * Package-private here, while the library declares hasVertex and isPointInCircumcircle public.
     */
    boolean hasVertex(Vector2D v) {
        return a == v || b == v || c == v;
    }

    /** True when p lies strictly inside the circle through a, b and c. */
    boolean isPointInCircumcircle(Vector2D p) {
        double ax = a.x - p.x, ay = a.y - p.y;
        double bx = b.x - p.x, by = b.y - p.y;
        double cx = c.x - p.x, cy = c.y - p.y;
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        double orientation = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        return orientation > 0 ? det > 0 : det < 0;
    }

    @Override
    public String toString() {
        return "Triangle2D[" + a + ", " + b + ", " + c + "]";
    }
}
