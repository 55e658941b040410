/*
 * Receives the service map, from which services are looked up by class, when setup completes.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

public interface TTPSetupListener {
        void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}
