/*
 * Turns the cells reported by a TelephonyManager into a list of CellData records. getAllCellInfo
 * is the entry point: it queries the manager on API 17 and above, and getAllCellInfo17 passes each
 * CellInfo through Create, dropping any that Create rejects. Each record carries a type code from
 * the constants here plus four network identifiers.
 */
package com.teltatra.lbs.cellwifimac;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.lbs.CellData;

import java.util.ArrayList;
import java.util.List;

public final class CellCompat {

    public static final String TAG = "CellCompat";
    public static final int GSM = 2;
    public static final int CDMA = 3;
    public static final int WCDMA = 4;
    public static final int LTE = 5;
    public static final int OLD_GSM = 1;

    /**
     * Below API 17 no query is made and an empty list is returned, so this method never returns
     * null.
     */
    public static ArrayList<CellData> getAllCellInfo(TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getAllCellInfo17(tm);
        }
        return new ArrayList<>();
    }

    /**
     * Returns null for a cell subtype other than GSM, CDMA, LTE or WCDMA. LTE puts its TAC and CI
     * in the area and cell slots. CDMA puts system id, network id and base station id where the
     * others put MNC, area code and cell id.
     */
    private static CellData Create(CellInfo cellInfo, TelephonyManager tm) {
        if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm cell = ((CellInfoGsm) cellInfo).getCellIdentity();
            return new CellData(GSM, cell.getMcc(), cell.getMnc(), cell.getLac(), cell.getCid());
        }
        else if (cellInfo instanceof CellInfoCdma) {
            CellIdentityCdma cell = ((CellInfoCdma) cellInfo).getCellIdentity();
            int mcc = 0;
            // CDMA cells carry no MCC, so it is taken from the first three digits of the network operator
            String networkOperator = tm.getNetworkOperator();
            if (networkOperator != null) {
                try {
                    // For an operator string such as 46001 the MCC is 460. A string shorter than
                    // three characters, or one with non-digits, throws; the catch below logs it
                    // and drops the cell.
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    return new CellData(CDMA, mcc, cell.getSystemId(), cell.getNetworkId(), cell.getBasestationId());
                } catch (Exception e) {
                    LogUtils.d(TAG, e.getMessage());
                    return null;
                }
            }
            return null;
        }
        else if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte cell = ((CellInfoLte) cellInfo).getCellIdentity();
            return new CellData(LTE, cell.getMcc(), cell.getMnc(), cell.getTac(), cell.getCi());
        }
        else if (cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma cell = ((CellInfoWcdma) cellInfo).getCellIdentity();
            return new CellData(WCDMA, cell.getMcc(), cell.getMnc(), cell.getLac(), cell.getCid());
        }
        else
            return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) private static ArrayList<CellData> getAllCellInfo17(TelephonyManager tm) {
        List<CellInfo> cellInfoList = tm.getAllCellInfo();
        // getAllCellInfo can give null as well as an empty list, and both lead to an empty result.
        if (cellInfoList == null || cellInfoList.isEmpty())
            return new ArrayList<>();
        ArrayList<CellData> cellDataList = new ArrayList<>();
        for (CellInfo ci : cellInfoList) {
            CellData cellData = Create(ci, tm);
            if (cellData != null) {
                cellDataList.add(cellData);
            }
        }
        return cellDataList;
    }
}
