/*
 * Computes a 16-bit checksum over the first buflen bytes, starting from 0xFFFF;
 * BleCmdTools.createCmd stores it in each frame.
 */
package com.talletia.tools;

public class CRC16 {
    public static int compute(byte[] bufData, int buflen) {
        // An empty range returns 0, not the 0xFFFF seed.
        if (buflen == 0) {
            return 0;
        }

        int CRC = 0xffff;

        for (int i = 0; i < buflen; i++) {
            CRC = ((CRC >> 8) | (CRC << 8)) & 0xFFFF;
            CRC ^= bufData[i] & 0xFF;
            CRC ^= ((CRC & 0xFF) >> 4);
            CRC ^= (CRC << 8) << 4 & 0xFFFF;
            CRC ^= ((CRC & 0xFF) << 4) << 1;
        }

        return CRC;
    }
}
