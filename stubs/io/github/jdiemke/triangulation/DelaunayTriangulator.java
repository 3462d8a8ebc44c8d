// Stand-in for the jdiemke Delaunay triangulation library (io.github.jdiemke.triangulation):
// Bowyer-Watson. Points are inserted one at a time into a triangle enclosing them all; the
// triangles whose circumcircle holds the new point are replaced by a fan from it. Repeated points
// are used once; collinear points give no triangles.
package io.github.jdiemke.triangulation;

import java.util.ArrayList;
import java.util.List;

public class DelaunayTriangulator {
    private final List<Vector2D> pointSet;
    private List<Triangle2D> triangles = new ArrayList<>();

    public DelaunayTriangulator(List<Vector2D> pointSet) {
        this.pointSet = pointSet;
    }

    public void triangulate() throws NotEnoughPointsException {
        triangles = new ArrayList<>();
        if (pointSet == null || pointSet.size() < 3) {
            throw new NotEnoughPointsException("Less than three points in point set.");
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Vector2D p : pointSet) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        double size = Math.max(Math.max(maxX - minX, maxY - minY), 1);
        double midX = (minX + maxX) / 2;
        double midY = (minY + maxY) / 2;
        // The library instead sizes its enclosing triangle from the largest coordinate alone and
        // places it about the origin, not around this bounding box.
        Vector2D s1 = new Vector2D(midX - 100 * size, midY - 100 * size);
        Vector2D s2 = new Vector2D(midX + 100 * size, midY - 100 * size);
        Vector2D s3 = new Vector2D(midX, midY + 100 * size);

        List<Triangle2D> mesh = new ArrayList<>();
        mesh.add(new Triangle2D(s1, s2, s3));
        List<Vector2D> inserted = new ArrayList<>();
        for (Vector2D p : pointSet) {
            // Exact duplicates are skipped here, but the library has no such check. The library
            // also inserts each point by splitting the triangle that contains it and flipping
            // edges, not by cutting cavities.
            if (contains(inserted, p)) {
                continue;
            }
            inserted.add(p);
            List<Triangle2D> bad = new ArrayList<>();
            for (Triangle2D t : mesh) {
                if (t.isPointInCircumcircle(p)) {
                    bad.add(t);
                }
            }
            // The edges of the hole are the edges of exactly one bad triangle.
            List<Vector2D[]> hole = new ArrayList<>();
            for (Triangle2D t : bad) {
                Vector2D[][] edges = {{t.a, t.b}, {t.b, t.c}, {t.c, t.a}};
                for (Vector2D[] edge : edges) {
                    if (countEdge(bad, edge[0], edge[1]) == 1) {
                        hole.add(edge);
                    }
                }
            }
            mesh.removeAll(bad);
            for (Vector2D[] edge : hole) {
                mesh.add(new Triangle2D(edge[0], edge[1], p));
            }
        }
        for (Triangle2D t : mesh) {
            if (!t.hasVertex(s1) && !t.hasVertex(s2) && !t.hasVertex(s3)) {
                triangles.add(t);
            }
        }
    }

    public List<Triangle2D> getTriangles() {
        return triangles;
    }

    private static boolean contains(List<Vector2D> points, Vector2D p) {
        for (Vector2D q : points) {
            if (q.x == p.x && q.y == p.y) {
                return true;
            }
        }
        return false;
    }

    private static int countEdge(List<Triangle2D> triangles, Vector2D u, Vector2D v) {
        int count = 0;
        for (Triangle2D t : triangles) {
            if (t.hasVertex(u) && t.hasVertex(v)) {
                count++;
            }
        }
        return count;
    }
}
