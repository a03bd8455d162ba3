package com.welberel.hwsdk;

/**
 * Each setting has four different values (on GMG)
 * Default is a constant included in the code, matching the default configuration
 * (recommended) 
 * That means it won't care if default settings are not aligned with the initial
 * factory calibration.
 * 
 * Current is the option currently in use, for both saving and restoring temporal
 * configurations
 * Saved is the value saved in flash, overwritten on every save call.
 * For both GMG and GSK230, Effective returns 
 * 	(Current/Default/Saved) according to release state
 *
 */
public enum ValueType {
	Effective,
	Current, 
	Saved, 
	Default,
}
