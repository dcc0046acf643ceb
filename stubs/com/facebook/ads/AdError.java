/*
 * Stand-in for the ad service's SDK, written for this project: no ad service is reachable here.
 * It holds only the members that the flash test calls.
 */
package com.facebook.ads;

/** Why an ad failed to load; the stand-in never fails, so none is made. */
public class AdError {
}
