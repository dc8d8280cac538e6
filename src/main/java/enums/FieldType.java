package enums;

/** A field of a price-tag template; id is Flutter's area type, title the field_shadows title. */
public enum FieldType {
    PRICE(1, "PRICE"),
    BARCODE(2, "BARCODE");

    private final int id;
    private final String title;

    FieldType(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static FieldType fromId(Integer id) {
        for (FieldType type : values()) if (id != null && type.id == id) return type;
        return null;
    }
}
