/*
 * Stand-in (stubs/): part of the replacement for the USB-serial chip's driver library
 * cn.zenmerel.uartlib. Modem lines and line errors of one serial port of the chip.
 */
package cn.zenmerel.uartlib.callback;

public interface IModemStatus {
    void onStatusChanged(int serialIndex, boolean cts, boolean dsr, boolean ri, boolean dcd);

    void onOverrunError(int serialIndex);

    void onParityError(int serialIndex);

    void onFrameError(int serialIndex);
}
