package com.elberix.simpleverify;

/** Network / response failures from the verifier. Never indicates a verified token. */
public class SimpleVerifyException extends Exception {
    /**
     * The cause is null when the reply parsed but was not a JSON object.
     */
    public SimpleVerifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
