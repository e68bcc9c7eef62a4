/*
 * Stand-in for the Bukkit API type InvalidConfigurationException: thrown when a configuration text
 * cannot be read (bad YAML or a top level that is not a map). Not the real server's code.
 */
package org.bukkit.configuration;

/** A configuration text that cannot be read. */
public class InvalidConfigurationException extends Exception {

    /** With a message. */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /** With a message and the parser's error. */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
