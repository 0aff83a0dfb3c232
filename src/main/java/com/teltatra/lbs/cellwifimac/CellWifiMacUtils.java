/*
 * Serves the device's current cell list from a static cache that is refreshed from CellCompat at
 * most once a minute. The TelephonyManager is looked up lazily on the first refresh and then
 * reused.
 */
package com.teltatra.lbs.cellwifimac;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.lbs.CellData;

import java.util.ArrayList;
import java.util.List;

public class CellWifiMacUtils {

    private static final long GET_CELL_TIMESPAN = 60 * 1000;//毫秒
    public static final String TAG = "CellWifiMacUtils";
    private static TelephonyManager mTelManager = null;
    private static List<CellData> mCellDataList = null;
    private static long mLastGetCellDataTime = 0;

    public static List<CellData> getAllCellData() {
        // If the fetch finished at time t, a call at t+59999 ms gets the cached list and a call at
        // t+60000 refetches. An empty list is cached too, so a failed query is not retried inside
        // the window.
        if (mCellDataList != null && System.currentTimeMillis() - mLastGetCellDataTime < GET_CELL_TIMESPAN) {
            return mCellDataList;
        }

        mCellDataList = getAllCellDataFromTelManager();
        mLastGetCellDataTime = System.currentTimeMillis();
        return mCellDataList;
    }

    private static List<CellData> getAllCellDataFromTelManager() {
        ArrayList<CellData> cellDataList = new ArrayList<>();

        try {
            if (mTelManager == null) {
                mTelManager = (TelephonyManager) ContextHolder.getAppContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            cellDataList = CellCompat.getAllCellInfo(mTelManager);
            if (cellDataList == null || cellDataList.isEmpty()) {
                LogUtils.d(TAG, "getAllCellData is Empty");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
        return cellDataList;
    }
}
