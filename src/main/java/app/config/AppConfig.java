package app.config;

/**
 * Library settings. The terminal addresses can be pointed elsewhere with the system properties
 * {@code pia.terminal.test.url} and {@code pia.terminal.url}.
 */
public final class AppConfig {

    /** Whether the payment runs against the test environment (set from the merchant's environment). */
    public static boolean testEnvironment;

    private AppConfig() {
    }

    /** Base address of the test payment terminal. */
    public static String testTerminalUrl() {
        return System.getProperty("pia.terminal.test.url", "https://test.payment-terminal.example/");
    }

    /** Base address of the production payment terminal. */
    public static String terminalUrl() {
        return System.getProperty("pia.terminal.url", "https://payment-terminal.example/");
    }
}
