package com.teltatra.tup;

/**
 * One request header. A header flagged for encryption is sent with the value the encryptor set.
 */
public class TUPHeader {
    public static final int VALUE_TYPE_NORMAL_STRING = 0;

    private final String name;
    private final String value;
    private final boolean needEncrypt;
    private String encryptValue;

    /**
     * @param valueType VALUE_TYPE_NORMAL_STRING, the one type there is
     */
    public TUPHeader(String name, String value, int valueType, boolean needEncrypt) {
        this.name = name;
        this.value = value;
        this.needEncrypt = needEncrypt;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    public boolean needEncrypt() {
        return needEncrypt;
    }

    public String encryptValue() {
        return encryptValue;
    }

    public void encryptValue(String encryptValue) {
        this.encryptValue = encryptValue;
    }
}
