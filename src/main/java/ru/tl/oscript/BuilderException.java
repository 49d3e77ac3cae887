/*
 * Checked exception for a refused or failed build, carrying a message and an optional cause.
 */
package ru.tl.oscript;

/**
 * Raised when a build cannot start or does not succeed.
 */
public class BuilderException extends Exception {

    public BuilderException(String message) {
        super(message);
    }

    public BuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
