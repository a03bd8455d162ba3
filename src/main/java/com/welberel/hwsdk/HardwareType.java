/*
 * Lists known terminal hardware models; isStandalone marks five of them (NKFP5, GAM110, BCGMG,
 * Controller3 and ZK) as standalone.
 */
package com.welberel.hwsdk;

public enum HardwareType {
    Unknown,
    NKFP3,
    NKFP4,
    NKFP5,
    GAM110,
    BCGMG,
    ACUMO,
    Controller3,
    ZK,
    NKFPOther,
    ControlID
    ;

    public boolean isStandalone() {
        return this == HardwareType.NKFP5 || this == HardwareType.GAM110 || this == BCGMG || this == HardwareType.Controller3
                || this == HardwareType.ZK;
    }
}
