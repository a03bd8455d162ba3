/*
 * Three connection states: offline, online and fallback.
 */
package com.welberel.hwsdk;

public enum Connectivity {
    Offline,
    Online,
    Fallback
}
