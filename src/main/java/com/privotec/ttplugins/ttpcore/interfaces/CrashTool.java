/*
 * Declares breadcrumb adding and clearing for a crash tool, plus an install ID getter.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface CrashTool {

    void addBreadCrumb(String errorToSend);

    void clearAllBreadCrumbs();

    String getInstallId();
}
