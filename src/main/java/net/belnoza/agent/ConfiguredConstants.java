package net.belnoza.agent;

/**
 * Holds the application's display name as a compile-time constant.
 */
public class ConfiguredConstants {
    public static final String APPLICATION_NAME = "Belnoza";
}
