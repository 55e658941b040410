/*
 * Static relay that passes breadcrumb messages to a crash-reporting tool once initCrashTool sets
 * one. Messages sent before that are dropped.
 */
package com.privotec.ttplugins.ttpcore.common;

import com.privotec.ttplugins.ttpcore.interfaces.CrashTool;

public class TTPBreadCrumbs {
    
    private static CrashTool crashTool = null;

    private TTPBreadCrumbs() {}

    public static void initCrashTool(CrashTool crashTool) {
        TTPBreadCrumbs.crashTool = crashTool;
    }

    public static void writeBreadCrumb(String message) {
        if (crashTool != null) {
            crashTool.addBreadCrumb(message);
        }
    }
}
