/*
 * Stand-in (stubs/): part of the replacement for the USB-serial chip's driver library
 * cn.zenmerel.uartlib. Receives each chunk of bytes that the device sent.
 */
package cn.zenmerel.uartlib.callback;

public interface IDataCallback {
    void onData(int serialIndex, byte[] data, int size);
}
