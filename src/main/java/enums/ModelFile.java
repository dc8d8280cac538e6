package enums;

/** A model kept in the tflite_models table; getName() is its model_name key. */
public enum ModelFile {
    ENCRYPTED_PRICE_MODEL_FPNLITE("encrypted_price_model_fpnlite"),
    ENCRYPTED_PRICE_TAG_EFFICIENT("encrypted_price_tag_efficient");

    private final String fileName;

    ModelFile(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return fileName;
    }
}
