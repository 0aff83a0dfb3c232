/*
 * Reads tagged fields in one forward pass over a ByteBuffer. Each field is a one-byte tag and a
 * one-byte type followed by its payload: ints and longs in ByteBuffer's default big-endian order,
 * length-prefixed strings and bytes, counted maps and lists, and structs closed by a STRUCT_END
 * head. Every typed read goes through find to locate the head and expect to check the type, then
 * consumes the payload. Fields nobody asked for are stepped over by skip and skipToStructEnd.
 * Since the position only moves forward, tags must be read in increasing order.
 */
package com.teltatra.tup.tars;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what TarsOutputStream wrote. Each read looks for its tag from the current position,
 * skipping fields with smaller tags. A required tag that is absent throws; an optional one gives
 * the passed value, or null for strings, structs, maps and lists. Map and list templates only
 * describe the types: their first entry gives the key, value or element type.
 */
public class TarsInputStream {
    /**
     * Shared cursor: every read, skip and find advances it, and nothing moves it back.
     */
    private final ByteBuffer mBuffer;

    public TarsInputStream(byte[] data) {
        mBuffer = ByteBuffer.wrap(data);
    }

    /**
     * Moves past the field head with the tag and returns its type, or -1 when it is absent.
     */
    private int find(int tag, boolean required) {
        try {
            // A head needs two bytes; fewer left counts as the tag being absent.
            while (mBuffer.remaining() >= 2) {
                // Masking reads the tag as 0 to 255, while the type stays a signed byte.
                int fieldTag = mBuffer.get(mBuffer.position()) & 0xff;
                int type = mBuffer.get(mBuffer.position() + 1);
                // Stops without consuming the head, so struct reads still see STRUCT_END and a
                // larger tag is left for a later read. Example: seeking tag 2 over heads 0, 1 and
                // 3 skips 0 and 1, stops at 3, and the tag counts as absent.
                if (type == TarsOutputStream.STRUCT_END || fieldTag > tag) {
                    break;
                }
                mBuffer.position(mBuffer.position() + 2);
                // The position now sits at the payload, ready for the caller to read.
                if (fieldTag == tag) {
                    return type;
                }
                skip(type);
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IllegalStateException("malformed data", e);
        }
        if (required) {
            throw new IllegalStateException("required tag " + tag + " is missing");
        }
        return -1;
    }

    private void expect(int type, int wanted, int tag) {
        if (type != wanted) {
            throw new IllegalStateException("tag " + tag + " has type " + type + ", not " + wanted);
        }
    }

    private void skip(int type) {
        switch (type) {
            case TarsOutputStream.INT:
                // Payload sizes: int 4 bytes, long 8, boolean 1, NULL none.
                mBuffer.getInt();
                break;
            case TarsOutputStream.LONG:
                mBuffer.getLong();
                break;
            case TarsOutputStream.BOOLEAN:
                mBuffer.get();
                break;
            case TarsOutputStream.NULL:
                break;
            case TarsOutputStream.STRING:
            case TarsOutputStream.BYTES:
                // Strings and bytes carry a 4-byte length, and only the position jumps past them.
                int length = mBuffer.getInt();
                mBuffer.position(mBuffer.position() + length);
                break;
            case TarsOutputStream.MAP:
            case TarsOutputStream.LIST:
                // Each map entry holds two elements, key then value, so a count of 3 means 6
                // elements. Every element has its own 2-byte head.
                int fields = mBuffer.getInt() * (type == TarsOutputStream.MAP ? 2 : 1);
                for (int i = 0; i < fields; i++) {
                    // The element's tag byte is dropped; its type byte drives the recursive skip.
                    mBuffer.get();
                    skip(mBuffer.get());
                }
                break;
            case TarsOutputStream.STRUCT:
                skipToStructEnd();
                break;
            default:
                throw new IllegalStateException("unknown type " + type);
        }
    }

    /**
     * Consumes heads and payloads up to and including STRUCT_END; nested structs are handled
     * through skip.
     */
    private void skipToStructEnd() {
        while (true) {
            mBuffer.get();
            int type = mBuffer.get();
            if (type == TarsOutputStream.STRUCT_END) {
                return;
            }
            skip(type);
        }
    }

    public int read(int value, int tag, boolean required) {
        int type = find(tag, required);
        if (type < 0) {
            return value;
        }
        expect(type, TarsOutputStream.INT, tag);
        // find left the position at the payload, so the next 4 bytes are the value.
        return mBuffer.getInt();
    }

    public long read(long value, int tag, boolean required) {
        int type = find(tag, required);
        if (type < 0) {
            return value;
        }
        expect(type, TarsOutputStream.LONG, tag);
        return mBuffer.getLong();
    }

    public boolean read(boolean value, int tag, boolean required) {
        int type = find(tag, required);
        if (type < 0) {
            return value;
        }
        expect(type, TarsOutputStream.BOOLEAN, tag);
        // Any nonzero byte reads as true.
        return mBuffer.get() != 0;
    }

    public String read(String value, int tag, boolean required) {
        int type = find(tag, required);
        if (type < 0) {
            return value;
        }
        expect(type, TarsOutputStream.STRING, tag);
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public String readString(int tag, boolean required) {
        // Passing null makes an absent optional string read as null.
        return read((String) null, tag, required);
    }

    public byte[] read(byte[] value, int tag, boolean required) {
        int type = find(tag, required);
        if (type < 0) {
            return value;
        }
        expect(type, TarsOutputStream.BYTES, tag);
        return readBytes();
    }

    private byte[] readBytes() {
        // The 4-byte length prefix sizes the array, and get fills it from the payload.
        byte[] bytes = new byte[mBuffer.getInt()];
        mBuffer.get(bytes);
        return bytes;
    }

    /**
     * Reads into a new instance of the template's class.
     */
    public TarsStruct read(TarsStruct template, int tag, boolean required) {
        int type = find(tag, required);
        if (type < 0) {
            return null;
        }
        expect(type, TarsOutputStream.STRUCT, tag);
        TarsStruct struct;
        try {
            // Needs an accessible no-argument constructor; a reflective failure becomes
            // IllegalStateException.
            struct = template.getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // readFrom reads the fields it knows from this stream, and its lookups stop at STRUCT_END.
        // skipToStructEnd then drops later fields and the end marker, so the outer read resumes
        // after the struct.
        struct.readFrom(this);
        skipToStructEnd();
        return struct;
    }

    /**
     * Reads a map or a list shaped like the template, or any value read above.
     */
    public <T> Object read(T template, int tag, boolean required) {
        // Dispatches on the template's runtime type, and a boxed template value doubles as the
        // default for an absent field.
        if (template instanceof Integer) {
            return read(((Integer) template).intValue(), tag, required);
        } else if (template instanceof Long) {
            return read(((Long) template).longValue(), tag, required);
        } else if (template instanceof Boolean) {
            return read(((Boolean) template).booleanValue(), tag, required);
        } else if (template instanceof String) {
            return read((String) template, tag, required);
        } else if (template instanceof byte[]) {
            return read((byte[]) template, tag, required);
        } else if (template instanceof TarsStruct) {
            return read((TarsStruct) template, tag, required);
        } else if (!(template instanceof Map) && !(template instanceof List)) {
            throw new IllegalArgumentException("unsupported template: " + template);
        }
        int type = find(tag, required);
        if (type < 0) {
            return null;
        }
        boolean isMap = template instanceof Map;
        expect(type, isMap ? TarsOutputStream.MAP : TarsOutputStream.LIST, tag);
        // The entry or element count follows the map or list head.
        int count = mBuffer.getInt();
        if (isMap) {
            // Only the first entry is used, as a type sample; an empty template throws
            // NoSuchElementException. Example: a {"": byte[0]} template reads string keys and
            // byte-array values.
            Map.Entry<?, ?> entry = ((Map<?, ?>) template).entrySet().iterator().next();
            Map<Object, Object> map = new HashMap<>();
            for (int i = 0; i < count; i++) {
                // Keys are read as tag 0 and values as tag 1, each as required, so a missing
                // element head throws.
                Object key = readElement(entry.getKey(), 0);
                map.put(key, readElement(entry.getValue(), 1));
            }
            return map;
        }
        // An empty list template throws IndexOutOfBoundsException.
        Object element = ((List<?>) template).get(0);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(readElement(element, 0));
        }
        return list;
    }

    private Object readElement(Object template, int tag) {
        // A NULL-typed head stands for a null element. Its two head bytes are consumed without
        // checking the tag, so maps can hold null keys or values.
        if (mBuffer.remaining() >= 2 && mBuffer.get(mBuffer.position() + 1) == TarsOutputStream.NULL) {
            mBuffer.position(mBuffer.position() + 2);
            return null;
        }
        return read(template, tag, true);
    }
}
