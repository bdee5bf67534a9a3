/*
 * Checked exception thrown when code text cannot be parsed as expected.
 */
package com.torlelin.ide.code;

public class AnalysisException extends Exception {

    public AnalysisException(String message) {
        super(message);
    }
}
