/*
 * Stand-in for the Play licensing library's callback (the library is not served by the package
 * registries). a = allowed, b = not allowed, c = application error.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
