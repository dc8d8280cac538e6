package enums;

import android.util.Size;

/** A preview resolution the Flutter settings offer; index is Flutter's number for it. */
public enum CameraResolution {
    VGA(0, new Size(640, 480)),
    HD(1, new Size(1280, 720)),
    FULL_HD(2, new Size(1920, 1080)),
    UHD(3, new Size(3840, 2160));

    private final int index;
    private final Size size;

    CameraResolution(int index, Size size) {
        this.index = index;
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public Size getSize() {
        return size;
    }
}
