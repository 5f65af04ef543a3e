/*
 * Receives a download's outcome as a Success, Error or TimeOut result.
 */
package com.veldanix.promotion;

public interface DownloadCallback<T> {
    void onComplete(Result<T> result);
}
