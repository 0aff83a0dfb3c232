package com.teltatra.lbs;

/** 基站信息 */
public final class CellData {
    /**
     * Immutable: every field is set once in the constructor and has no setter.
     */
    private final int mType;
    private final int mMcc;
    private final int mMnc;
    private final int mLac;
    private final int mCid;

    public CellData(int type, int mcc, int mnc, int lac, int cid) {
        mType = type;
        mMcc = mcc;
        mMnc = mnc;
        mLac = lac;
        mCid = cid;
    }

    /** 基站类型 */
    public int getType() {
        return mType;
    }

    /** 移动国家码 */
    public int getMcc() {
        return mMcc;
    }

    /** 基站编号 */
    public int getCid() {
        return mCid;
    }

    /** 位置区域码 */
    public int getLac() {
        return mLac;
    }

    /** 移动网络码 */
    public int getMnc() {
        return mMnc;
    }

    /**
     * Type codes 2 to 5 print as GSM, CDMA, WCDMA and LTE, and any other code prints UNKOW. For
     * example, type 5 gives "[LTE]mcc=..,mnc=..,lac=..,cid=..".
     */
    @Override
    public String toString() {
        String ret;
        switch (mType) {
            case 2:
                ret = "GSM";
                break;
            case 3:
                ret = "CDMA";
                break;
            case 4:
                ret = "WCDMA";
                break;
            case 5:
                ret = "LTE";
                break;
            default:
                ret = "UNKOW";
                break;
        }
        ret = String.format("[%s]mcc=%d,mnc=%d,lac=%d,cid=%d", ret, mMcc, mMnc, mLac, mCid);

        return ret;
    }
}
