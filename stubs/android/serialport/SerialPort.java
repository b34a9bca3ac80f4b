/*
 * Stand-in (stubs/): part of the plain replacement for the board's serial-port library
 * android.serialport, which no registry serves. An open device file: what is written goes to it,
 * and each \r\n-ended frame read from it goes to ParseUtil. The baud rate is the board's to set.
 */
package android.serialport;

import com.branonex.transmitbt.util.ParseUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SerialPort {
    private final InputStream mInput;
    private final OutputStream mOutput;
    private final Thread mReader;

    SerialPort(Device device, ParseUtil parseUtil) throws IOException {
        mInput = new FileInputStream(device.getPath());
        mOutput = new FileOutputStream(device.getPath());
        mReader = new Thread(() -> {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try {
                int b;
                int previous = -1;
                while ((b = mInput.read()) >= 0) {
                    frame.write(b);
                    if (previous == '\r' && b == '\n') {
                        parseUtil.parseCmdEvt(ByteBuffer.wrap(frame.toByteArray()));
                        frame.reset();
                    }
                    previous = b;
                }
            } catch (IOException e) {
                // the port was closed
            }
        }, "serial-read");
        mReader.setDaemon(true);
        mReader.start();
    }

    void write(byte[] data) throws IOException {
        mOutput.write(data);
        mOutput.flush();
    }

    void close() {
        try {
            mInput.close();
            mOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mReader.interrupt();
    }
}
