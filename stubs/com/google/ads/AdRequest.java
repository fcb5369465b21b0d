/*
 * Stand-in for the ad SDK's AdRequest (no registry serves that SDK, and an ad service is not
 * rebuilt here): a request that carries nothing.
 */
package com.google.ads;

public final class AdRequest {
    public AdRequest() {
    }
}
