// Stand-in for CameraX (androidx.camera.core): a request to focus (AF), expose (AE) and/or
// white-balance (AWB) on a metering point, optionally cancelled after a while.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;
    public static final int FLAG_AWB = 1 << 2;

    private final List<MeteringPoint> pointsAf;
    private final List<MeteringPoint> pointsAe;
    private final List<MeteringPoint> pointsAwb;
    private final long autoCancelDurationMillis;

    private FocusMeteringAction(Builder builder) {
        pointsAf = Collections.unmodifiableList(builder.pointsAf);
        pointsAe = Collections.unmodifiableList(builder.pointsAe);
        pointsAwb = Collections.unmodifiableList(builder.pointsAwb);
        autoCancelDurationMillis = builder.autoCancelDurationMillis;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return pointsAf;
    }

    public List<MeteringPoint> getMeteringPointsAe() {
        return pointsAe;
    }

    public List<MeteringPoint> getMeteringPointsAwb() {
        return pointsAwb;
    }

    public long getAutoCancelDurationInMillis() {
        return autoCancelDurationMillis;
    }

    /**
     * This builder takes only the first point and a duration; CameraX's builder also offers
     * addPoint and disableAutoCancel, which are absent here.
     */
    public static class Builder {
        private final List<MeteringPoint> pointsAf = new ArrayList<>();
        private final List<MeteringPoint> pointsAe = new ArrayList<>();
        private final List<MeteringPoint> pointsAwb = new ArrayList<>();
        private long autoCancelDurationMillis = 5000;

        public Builder(MeteringPoint point, int meteringMode) {
            if (meteringMode < FLAG_AF || meteringMode > (FLAG_AF | FLAG_AE | FLAG_AWB)) {
                throw new IllegalArgumentException("Invalid metering mode " + meteringMode);
            }
            if ((meteringMode & FLAG_AF) != 0) {
                pointsAf.add(point);
            }
            if ((meteringMode & FLAG_AE) != 0) {
                pointsAe.add(point);
            }
            if ((meteringMode & FLAG_AWB) != 0) {
                pointsAwb.add(point);
            }
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            if (duration < 1) {
                throw new IllegalArgumentException("autoCancelDuration must be at least 1");
            }
            autoCancelDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
