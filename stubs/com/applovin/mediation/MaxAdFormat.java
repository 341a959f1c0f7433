// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.mediation;

public enum MaxAdFormat { BANNER, MREC }
