/*
 * Reverses a string's characters; for example, "abc" becomes "cba".
 */
package com.dornetor.sdk.pgbase.utils;

public class ConvertUtils {

    public static String doReverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }
}
