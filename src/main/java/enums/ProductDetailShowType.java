package enums;

/** How a product reached the sheet: picked by the camera, or typed in by hand. */
public enum ProductDetailShowType {
    AUTO,
    MANUEL
}
