package com.prilaria.android.baseapp.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    private Md5(){}

    /**
     * Returns the 32-character lowercase hex MD5 of the platform-default bytes of cleartext, or ""
     * if MD5 is unavailable. A null argument throws.
     */
    public static String encode(String cleartext) {
        try {
            // Create a new instance of the Message digester
            // which will be using the MD5 Algorithm.
            MessageDigest algorithm = MessageDigest.getInstance("MD5");

            // Reset the digest.
            algorithm.reset();

            // Calculate the MD5 and get the bytes
            // into an array.
            algorithm.update(cleartext.getBytes());
            byte messageDigest[] = algorithm.digest();

            StringBuffer hexString = new StringBuffer(32); // 32 characters is the length of md5
            // Marks where the current byte's hex digits start, so a lone digit can be padded in
            // place.
            int lastSize = 0;


            // Loop through each byte and convert it to
            // a hexadecimal String. We use & 0xFF because
            // bytes are signed and some of them are negative.
            for (int i=0; i<messageDigest.length; i++) {

                // The mask yields 0 to 255. For example, byte 0x0A gives "a" and byte -1 gives
                // "ff".
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                int newSize = hexString.length();
                if (newSize - lastSize < 2) { // bytes below 0x10 need a leading 0
                    // For example, byte 0x0A appends "a" (1 char), so "0" is inserted before it to
                    // give "0a". lastSize is newSize+1 because the insert added a character.
                    hexString.insert(lastSize, "0");
                    lastSize = newSize + 1;
                } else {
                    lastSize = newSize;
                }
            }
            return hexString.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
