package enums;

/** The detector's mode; index is the number Flutter sends and receives for it. */
public enum DetectionType {
    BARCODE(0),
    TAG(1),
    MULTIPLE_TAG(2);

    private final int index;

    DetectionType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
