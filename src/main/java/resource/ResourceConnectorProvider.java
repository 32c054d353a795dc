package resource;

/**
 * Holds the one connector through which the BLE and NFC transports reach the access protocol.
 */
public class ResourceConnectorProvider {

    private static final ResourceConnectorImpl INSTANCE = new ResourceConnectorImpl();

    public static ResourceConnectorImpl getInstance() {
        return INSTANCE;
    }
}
