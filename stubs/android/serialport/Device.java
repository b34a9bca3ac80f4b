/*
 * Stand-in (stubs/): part of the plain replacement for the board's serial-port library
 * android.serialport, which no registry serves. A serial device file and its baud rate.
 */
package android.serialport;

public class Device {
    private final String path;
    private final String baudRate;

    public Device(String path, String baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    public String getPath() {
        return path;
    }

    public String getBaudRate() {
        return baudRate;
    }
}
