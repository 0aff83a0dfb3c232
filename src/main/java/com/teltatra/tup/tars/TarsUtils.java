/*
 * Converts a struct to bytes through a fresh TarsOutputStream, and bytes back to a struct by
 * creating one through its no-arg constructor and letting it read itself.
 */
package com.teltatra.tup.tars;

public class TarsUtils {

    public static byte[] jce2Bytes(TarsStruct struct) {
        TarsOutputStream os = new TarsOutputStream();
        struct.writeTo(os);
        return os.toByteArray();
    }

    public static <T extends TarsStruct> T parseRawData(Class<T> clazz, byte[] data) {
        try {
            T struct = clazz.newInstance();
            struct.readFrom(new TarsInputStream(data));
            return struct;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
