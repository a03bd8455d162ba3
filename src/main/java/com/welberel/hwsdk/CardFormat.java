/*
 * Lists the two forms card data can take: hexadecimal or plain text.
 */
package com.welberel.hwsdk;

public enum CardFormat {
    Hexadecimal,
    PlainText
}
