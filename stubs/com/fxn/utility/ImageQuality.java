// Stand-in for the Pix image picker library (com.fxn.utility): JPEG quality for pictures the
// picker would take itself. The stand-in picker only selects existing files.
package com.fxn.utility;

public enum ImageQuality {
    LOW(50),
    REGULAR(80),
    HIGH(100);

    private final int quality;

    ImageQuality(int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }
}
