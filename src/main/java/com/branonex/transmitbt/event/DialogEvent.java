/*
 * Tells subscribers which dialog to show or hide, using one of the TYPE_ codes; DeviceUtil posts
 * TYPE_SEARCHING_NOT_FOUND_USB as a sticky event when opening the USB device throws ChipException.
 */
package com.branonex.transmitbt.event;

public class DialogEvent {
    int dialogType;

    public DialogEvent(int type) {
        dialogType = type;
    }

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int type) {
        dialogType = type;
    }

    public static final int TYPE_HIDE                       = 0x0A;
    public static final int TYPE_SEARCHING_USB              = 0x0B;
    public static final int TYPE_SEARCHING_NOT_FOUND_USB    = 0x0C;
    public static final int TYPE_SEARCHING_DISCONNECT_USB   = 0x0D;
    public static final int TYPE_CONFIRM_PIN_CODE           = 0x0E;
    public static final int TYPE_UPGRADE                    = 0x0F;
}
