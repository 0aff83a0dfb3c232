/*
 * Immutable value holding one cell tower's radio type and its four network identifiers, set once
 * in the constructor and read back through getters. toString renders them for logs, naming the
 * type when it matches one of the CellCompat constants.
 */
package com.teltatra.lbs;

import com.teltatra.lbs.cellwifimac.CellCompat;

/** 基站信息 */
public final class CellData {
    /**
     * Matched in toString against CellCompat.GSM, CDMA, WCDMA and LTE; any other value prints as
     * the fallback label.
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

    @Override
    public String toString() {
        String ret;
        switch (mType) {
            case CellCompat.GSM:
                ret = "GSM";
                break;
            case CellCompat.CDMA:
                ret = "CDMA";
                break;
            case CellCompat.WCDMA:
                ret = "WCDMA";
                break;
            case CellCompat.LTE:
                ret = "LTE";
                break;
            default:
                ret = "UNKOW";
                break;
        }
        // For example an LTE cell with mcc 460, mnc 0, lac 1 and cid 2 formats as
        // [LTE]mcc=460,mnc=0,lac=1,cid=2.
        return String.format("[%s]mcc=%d,mnc=%d,lac=%d,cid=%d", ret, mMcc, mMnc, mLac, mCid);
    }
}
