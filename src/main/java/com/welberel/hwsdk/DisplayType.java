/*
 * Kinds of display a terminal may have, including unknown and none.
 */
package com.welberel.hwsdk;

public enum DisplayType {
    Unknown,
    None,
    Text2x16,
    Graphical8x21
}
