/*
 * Holds enums shared by the modules; DownloadStatus has three outcome values.
 */
package com.privotec.ttplugins.ttpcore.common;

public class TTPEnums
{
    public enum DownloadStatus
    {
        SUCCEEDED,
        FAILED,
        ALREADY_EXISTS
    }
}
