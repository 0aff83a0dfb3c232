/*
 * Serializes values into one in-memory buffer in a tag, type, value layout, appending in the order
 * the public write overloads are called. toByteArray can be called at any point to take what has
 * been written so far. The typed overloads and the private writeObject dispatcher call each other,
 * so a map, list or struct can hold any supported value, nested to any depth. Every value starts
 * with a header from head, which checks the tag before anything is written.
 */
package com.teltatra.tup.tars;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Writes fields as a tag byte, a type byte and the value: int and long big-endian, boolean as one
 * byte, strings (UTF-8) and byte arrays with an int length, maps and lists with an int count and
 * their entries under tags 0 (key, element) and 1 (value), structs as their fields followed by an
 * end mark. A null field writes nothing, so it reads as absent; a null entry of a map or list is
 * kept as a null mark.
 */
public class TarsOutputStream {
    /**
     * Type codes written as the second byte of each header; renumbering any of them changes the
     * bytes produced for that type.
     */
    static final int INT = 0;
    static final int LONG = 1;
    static final int BOOLEAN = 2;
    static final int STRING = 3;
    static final int BYTES = 4;
    static final int MAP = 5;
    static final int LIST = 6;
    static final int STRUCT = 7;
    static final int STRUCT_END = 8;
    static final int NULL = 9;

    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
    /**
     * DataOutputStream writes straight through to mBuffer with no buffer of its own, so bytes
     * written by head through mBuffer and values written through mOut keep their call order.
     */
    private final DataOutputStream mOut = new DataOutputStream(mBuffer);

    /**
     * ByteArrayOutputStream returns a copy, so later writes don't change an array already
     * returned.
     */
    public byte[] toByteArray() {
        return mBuffer.toByteArray();
    }

    private void head(int tag, int type) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so without this check a tag
        // of 256 would be written as 0.
        if (tag < 0 || tag > 255) {
            throw new IllegalArgumentException("tag out of range: " + tag);
        }
        mBuffer.write(tag);
        mBuffer.write(type);
    }

    /**
     * For example, write(1, 3) appends 03 00 00 00 00 01: tag 3, INT type 0, then the value in
     * four big-endian bytes.
     */
    public void write(int value, int tag) {
        head(tag, INT);
        try {
            mOut.writeInt(value);
        } catch (IOException e) {
            // ByteArrayOutputStream never throws IOException, so wrapping it here only satisfies
            // DataOutputStream's checked signature.
            throw new IllegalStateException(e);
        }
    }

    public void write(long value, int tag) {
        head(tag, LONG);
        try {
            mOut.writeLong(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(boolean value, int tag) {
        head(tag, BOOLEAN);
        mBuffer.write(value ? 1 : 0);
    }

    /**
     * An empty string still writes a header and a length of 0; only null leaves no trace.
     */
    public void write(String value, int tag) {
        if (value != null) {
            writeBytes(STRING, value.getBytes(StandardCharsets.UTF_8), tag);
        }
    }

    public void write(byte[] value, int tag) {
        if (value != null) {
            writeBytes(BYTES, value, tag);
        }
    }

    private void writeBytes(int type, byte[] value, int tag) {
        head(tag, type);
        try {
            // The length counts bytes, not chars: "é" has one char but is written with length 2 in
            // UTF-8.
            mOut.writeInt(value.length);
            mOut.write(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public <K, V> void write(Map<K, V> value, int tag) {
        if (value == null) {
            return;
        }
        head(tag, MAP);
        writeCount(value.size());
        for (Map.Entry<K, V> entry : value.entrySet()) {
            // Each key and each value carries its own header, so a map {7: true} writes the map
            // header, count 1, then 00 00 and an int for 7, then 01 02 01.
            writeObject(entry.getKey(), 0);
            writeObject(entry.getValue(), 1);
        }
    }

    public <T> void write(Collection<T> value, int tag) {
        if (value == null) {
            return;
        }
        head(tag, LIST);
        writeCount(value.size());
        for (T element : value) {
            writeObject(element, 0);
        }
    }

    public void write(TarsStruct value, int tag) {
        if (value == null) {
            return;
        }
        head(tag, STRUCT);
        value.writeTo(this);
        // The end mark is written with tag 0 regardless of the struct's own tag.
        head(0, STRUCT_END);
    }

    private void writeCount(int count) {
        try {
            mOut.writeInt(count);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeObject(Object value, int tag) {
        if (value == null) {
            // A null entry writes only a header with the NULL type and no value bytes.
            head(tag, NULL);
        } else if (value instanceof Integer) {
            // These casts choose the overloads by unboxing, so an Integer goes to write(int) and a
            // Long to write(long), not to each other; the first matching check wins.
            write((Integer) value, tag);
        } else if (value instanceof Long) {
            write((Long) value, tag);
        } else if (value instanceof Boolean) {
            write((Boolean) value, tag);
        } else if (value instanceof String) {
            write((String) value, tag);
        } else if (value instanceof byte[]) {
            write((byte[]) value, tag);
        } else if (value instanceof TarsStruct) {
            write((TarsStruct) value, tag);
        } else if (value instanceof Map) {
            write((Map<?, ?>) value, tag);
        } else if (value instanceof Collection) {
            write((Collection<?>) value, tag);
        } else {
            // Types not listed, such as Short or Double, are rejected here, after an enclosing map
            // or list has already written its header and count.
            throw new IllegalArgumentException("unsupported type: " + value.getClass());
        }
    }
}
