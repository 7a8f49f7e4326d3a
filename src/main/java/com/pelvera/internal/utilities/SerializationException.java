/*
 * A checked exception for JSON conversion failures; its constructors take a message alone, a
 * wrapped cause alone, or both.
 */
package com.pelvera.internal.utilities;

/**
 * An object could not be turned into JSON or rebuilt from it.
 */
public class SerializationException extends Exception {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
