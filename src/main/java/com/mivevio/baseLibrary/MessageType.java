/*
 * Integer event codes that the manager puts in Message.what, so the receiving Handler can tell
 * each event apart.
 */
package com.mivevio.baseLibrary;

public class MessageType {
    // Basic Messages
    public interface   BaiscMessage{
        /**
         * Codes count up from 0x10 (16), so SEVICE_BIND_SUCCESS is 17 and SCAN_RESULT_GET_SUCCESS
         * is 23.
         */
        int BASE = 0X10;
        int SEVICE_BIND_SUCCESS         = BASE + 1;
        int SEVICE_BIND_FAIL            = BASE + 2;
        int GET_IDETIFY_INFO_SUCCESS    = BASE + 3;
        int DETECT_PRINTER_FAIL         = BASE + 4;
        int DETECT_PRINTER_SUCCESS      = BASE + 5;
        int PRINTER_LINK_TIMEOUT        = BASE + 6;
        int SCAN_RESULT_GET_SUCCESS     = BASE + 7;
    }
}
