/*
 * Stand-in (stubs/): part of the replacement for the USB-serial chip's driver library
 * cn.zenmerel.uartlib. The device is not a chip that the library can drive.
 */
package cn.zenmerel.uartlib.exception;

public class ChipException extends UartLibException {
    public ChipException(String message) {
        super(message);
    }
}
