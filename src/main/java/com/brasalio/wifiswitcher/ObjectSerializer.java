/*
 * Turns a Serializable object into a string of lowercase letters and back, so a list can be kept
 * as a shared preference string. serialize writes Java serialization bytes and maps each byte to
 * two letters; deserialize reverses the mapping and reads the object back. Null and the empty
 * string map to each other.
 */
package com.brasalio.wifiswitcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class ObjectSerializer {
    static String serialize(Serializable obj) throws IOException {
        if (obj == null) return "";
        try {
            ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
            objStream.writeObject(obj);
            objStream.close();
            return encodeBytes(serialObj.toByteArray());
        } catch (Exception e) {
            // Any failure surfaces as a RuntimeException, not the declared IOException.
            throw new RuntimeException(e);
        }
    }

    static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) return null;
        try {
            ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
            ObjectInputStream objStream = new ObjectInputStream(serialObj);
            return objStream.readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String encodeBytes(byte[] bytes) {
        StringBuilder strBuf = new StringBuilder();

        for (byte aByte : bytes) {
            // Each 4-bit half becomes a letter from a to p, high half first, e.g. byte 0x3C gives
            // "dm".
            strBuf.append((char) (((aByte >> 4) & 0xF) + 'a'));
            strBuf.append((char) ((aByte & 0xF) + 'a'));
        }

        return strBuf.toString();
    }

    private static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i+=2) {
            char c = str.charAt(i);
            // The shift wraps into a signed byte: "md" first gives 0xC0, stored as -64, and adding
            // 3 makes -61, which is 0xC3.
            bytes[i/2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i+1);
            bytes[i/2] += (c - 'a');
        }
        return bytes;
    }
}
