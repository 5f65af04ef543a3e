package com.ironsource.adqualitysdk.sdk.i;

/**
 * Stand-in for the ad-quality SDK's view source type (an ad service): a marker for the source of
 * views of type V under parents of type P.
 */
public interface t<V, P> {
}
