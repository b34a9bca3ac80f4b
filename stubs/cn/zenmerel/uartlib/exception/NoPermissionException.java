/*
 * Stand-in (stubs/): part of the replacement for the USB-serial chip's driver library
 * cn.zenmerel.uartlib. The app has no USB permission for the device yet.
 */
package cn.zenmerel.uartlib.exception;

public class NoPermissionException extends UartLibException {
    public NoPermissionException(String message) {
        super(message);
    }
}
