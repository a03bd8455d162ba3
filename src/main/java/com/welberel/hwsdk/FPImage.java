/*
 * Holds one image: its format code, width, height, resolution and data bytes.
 */
package com.welberel.hwsdk;

public class FPImage {
    public final static int FORMAT_RAW = 0;
    public int format;
    public int width;
    public int height;
    public int resolution;
    public byte[] data;
}
