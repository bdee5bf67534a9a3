/*
 * Text helpers for finding where a nested expression closes.
 */
package com.torlelin.ide.code;

public class Utils {

    /**
     * Starts at depth one, adds one per openChar and subtracts one per closing char; for a(b))
     * from 0 it returns 4, and it returns -1 when no match occurs before end.
     */
    public static int findExpressionClose(char c, char openChar, String code, int start, int end) {
        int needToFind = 1;
        for (int index = start; index < end; ++index) {
            if (code.charAt(index) == c) {
                needToFind--;

                if (needToFind == 0) {
                    return index;
                }
            } else if (openChar != -1 && code.charAt(index) == openChar) {
                needToFind++;
            }
        }

        return -1;
    }

    public static boolean isLineEnd(String code, int byEnd) {
        return false;
    }
}
