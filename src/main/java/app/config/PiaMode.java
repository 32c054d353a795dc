package app.config;

/**
 * The wallet a wallet payment goes through.
 */
public enum PiaMode {
    PAY_WITH_SWISH,
    PAY_WITH_VIPPS
}
