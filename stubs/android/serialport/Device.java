/*
 * Stand-in (stubs/): part of the plain replacement for the board's serial-port library
 * android.serialport, which no registry serves. A serial device file; its baud rate is the
 * board's to set, which this stand-in leaves as it is.
 */
package android.serialport;

public class Device {
    private final String path;

    public Device(String path, String baudRate) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
