/*
 * Hashes a text with SHA-256 and renders the 32-byte digest as 64 lower-case hex digits, two per
 * byte.
 */
package com.garlano.ituner.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a text, as the backend takes passwords.
 */
public class SimpleSHA256 {

    /** Lower-case hex SHA-256 of the text's UTF-8 bytes. */
    public static String SHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            // The mask widens each byte to 0..255, so -1 becomes 255 and prints as "ff", while
            // "%02x" pads 10 to "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
