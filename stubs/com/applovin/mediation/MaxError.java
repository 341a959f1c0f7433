// Stand-in for the AppLovin MAX SDK, which is not served here: only what the SDK calls.
package com.applovin.mediation;

public class MaxError {
    private final String message;

    public MaxError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
