/*
 * Stand-in (stubs/): part of the replacement for the USB-serial chip's driver library
 * cn.zenmerel.uartlib. The kinds of line error that the chip counts.
 */
package cn.zenmerel.uartlib.chipImpl;

public enum SerialErrorType {
    OVERRUN,
    PARITY,
    FRAME
}
