package discovery;

/** Discovery states posted on the discovery status event channel. */
public enum DiscoveryState {
    START(0),
    STOP(1);

    private final int code;

    DiscoveryState(int code) {
        this.code = code;
    }

    public int toCode() {
        return code;
    }
}
