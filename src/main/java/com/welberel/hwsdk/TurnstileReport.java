package com.welberel.hwsdk;

/**
 * On GAM110, any change in turnstile configuration will reset the counters. All counters are cleared on GAM-112 cold boot
 *
 */
public class TurnstileReport {
	public int configuration;
	public int status;
	public int sensorState;
	public int countEntries;
	public int countExits;
	public int countUnauthorizedEntries;
	public int countUnauthorizedExits;
}
