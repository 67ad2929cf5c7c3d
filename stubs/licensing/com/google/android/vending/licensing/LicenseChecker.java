/*
 * Stand-in for the Play licensing library's checker. There is no licence server here, so every
 * check is refused: the callback's b (not allowed) is called with the policy's NOT_LICENSED code.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    /**
     * The context is ignored in this stub; the library's checker constructor also takes a policy
     * and an encoded public key, which it uses to verify the server's replies.
     */
    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.b(NOT_LICENSED);
    }
}
