// Stand-in for the jdiemke Delaunay triangulation library (io.github.jdiemke.triangulation):
// thrown when fewer than three points are given.
package io.github.jdiemke.triangulation;

public class NotEnoughPointsException extends Exception {
    public NotEnoughPointsException(String message) {
        super(message);
    }
}
