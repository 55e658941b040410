package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType;

/**
 * Per-type eCPM lookup, whereas EcpmProvider exposes a single float value.
 */
public interface ECPMService {
    /**
     * Reads the last eCPM for the given monetization type.
     * @param inType of ecpm you want to read (ads monetization type TTPMonetizationType)
     * @return last eCPM for the requested type of monetization
     */
    double getECPM(TTPMonetizationType inType);
}
