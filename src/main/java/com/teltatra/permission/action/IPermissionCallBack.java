/*
 * Reports the permissions a request ended with, either as granted or as denied.
 */
package com.teltatra.permission.action;

public interface IPermissionCallBack {
    void onGranted(String... permissions);

    void onDenied(String... permissions);
}
