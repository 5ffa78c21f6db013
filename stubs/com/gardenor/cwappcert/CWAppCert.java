/*
 * Stand-in for the maker's device-certification library, which can't be had here. It is a
 * licence-type check, so it always refuses: no device is certified.
 */
package com.gardenor.cwappcert;

public class CWAppCert {
    public static boolean isCertifiedDevice() {
        return false;
    }
}
