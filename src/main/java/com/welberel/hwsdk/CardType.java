/*
 * Card and reader technologies a terminal may report, plus an Unknown value.
 */
package com.welberel.hwsdk;

public enum CardType {
    MiFARE,
    RFID125kHz,
    BarCode,
    ISO15693,
    FeliCA,
    Wiegand,
    AbaTrack,
    Unknown,
}
