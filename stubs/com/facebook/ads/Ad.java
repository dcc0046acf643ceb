/*
 * Stand-in for the ad service's SDK, written for this project: no ad service is reachable here.
 * It holds only the members that the flash test calls.
 */
package com.facebook.ads;

/** An ad that has been requested. */
public interface Ad {
}
