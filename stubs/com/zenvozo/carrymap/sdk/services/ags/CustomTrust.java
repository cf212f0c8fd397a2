// Stand-in for the map engine's CustomTrust: certificates (PEM or base64 DER) that online services are trusted
// with besides the system's.
package com.zenvozo.carrymap.sdk.services.ags;

public final class CustomTrust {
    public static String[] certificates = new String[0];

    private CustomTrust() {
    }
}
