// Stand-in for CameraX (androidx.camera.core): a point on the sensor, x and y from 0 to 1.
package androidx.camera.core;

public class MeteringPoint {
    private final float x;
    private final float y;
    private final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }
}
