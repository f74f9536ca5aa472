/*
 * Stand-in for the DRM runtime's static API (a DRM licence service), which no registry serves.
 * A licence service stand-in ALWAYS refuses: the device is never personalized, and personalize()
 * throws ErrorCodeException. No DRM or licence check can be passed with it.
 */
package com.intertrust.wasabi;

public final class Runtime {

    /** Refusal code of this stand-in; it is not the runtime's network error (-55201). */
    private static final int ERROR_REFUSED = -1;

    public enum Property {
        ROOTED_OK,
        MS3_ACCEPT_SELF_SIGNED_CERTS,
        MS3_ACCEPT_HOSTNAME_MISMATCH
    }

    private Runtime() {
    }

    /** Options of the licence service; the stand-in has nothing they could change. */
    public static void setProperty(Property property, Object value) {
    }

    /** The stand-in keeps no state in the data directory. */
    public static void initialize(String dataDir) throws ErrorCodeException {
    }

    public static boolean isPersonalized() {
        return false;
    }

    public static void personalize() throws ErrorCodeException {
        throw new ErrorCodeException(ERROR_REFUSED,
                "DRM licence service not available: personalization refused");
    }
}
