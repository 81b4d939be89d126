package com.vallalia.tc.core.info.exception;

/**
 * Raised when encrypted info cannot be decrypted, or when no service instance answers.
 */
public class DecryptFailException extends Exception {

    /**
     * Tests compare the message text exactly, so keep it stable.
     */
    public DecryptFailException(String message) {
        super(message);
    }
}
