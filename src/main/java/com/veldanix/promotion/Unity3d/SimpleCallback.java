/*
 * A no-argument callback, used for completion and close notices.
 */
package com.veldanix.promotion.Unity3d;

public interface SimpleCallback {
    void OnCallback();
}
