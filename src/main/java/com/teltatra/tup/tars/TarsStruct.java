package com.teltatra.tup.tars;

/**
 * A struct of the tag-based encoding: each field is written and read under its own tag, in
 * ascending tag order.
 */
public abstract class TarsStruct {

    public abstract void readFrom(TarsInputStream is);

    public abstract void writeTo(TarsOutputStream os);
}
