/*
 * Stand-in (stubs/): a small working replacement for the USB-serial chip's driver library
 * cn.zenmerel.uartlib, which no registry serves. It drives the chip through Android's USB host
 * API: it lists the attached devices of the chip's vendor, opens one and claims its interface,
 * writes to its bulk OUT endpoint and reads its bulk IN endpoint on a thread of its own, handing
 * each chunk to the data callback. The chip's vendor protocol is not rebuilt: the serial
 * parameters go out as the USB CDC class's SET_LINE_CODING request, and line errors (overrun,
 * parity, frame), which only that protocol reports, are never raised.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WCHUARTManager {
    /** USB vendor id of the chip's maker. */
    public static final int VENDOR_ID = 0x1A86;
    private static final String ACTION_USB_PERMISSION = "cn.zenmerel.uartlib.USB_PERMISSION";
    private static WCHUARTManager sInstance;

    private UsbManager mUsbManager;
    /** Open links by device name. */
    private final Map<String, Link> mLinks = new ConcurrentHashMap<>();

    public static synchronized WCHUARTManager getInstance() {
        if (sInstance == null) {
            sInstance = new WCHUARTManager();
        }
        return sInstance;
    }

    public void init(Application application) {
        mUsbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
    }

    public ArrayList<UsbDevice> enumDevice() {
        ArrayList<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** True while the device is open here and still attached; a detached one is released. */
    public boolean isConnected(UsbDevice device) {
        Link link = find(device);
        if (link != null && !mUsbManager.getDeviceList().containsKey(device.getDeviceName())) {
            release(link);
            return false;
        }
        return link != null;
    }

    public boolean openDevice(UsbDevice device) throws UartLibException {
        if (!mUsbManager.hasPermission(device)) {
            throw new NoPermissionException("no permission for " + device.getDeviceName());
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                Link old = find(device);
                if (old != null) {
                    release(old);
                }
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null) {
                    throw new UartLibException("cannot open " + device.getDeviceName());
                }
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    throw new UartLibException("cannot claim the interface of " + device.getDeviceName());
                }
                mLinks.put(device.getDeviceName(), new Link(connection, usbInterface, in, out));
                return true;
            }
        }
        throw new ChipException(device.getDeviceName() + " has no bulk IN and OUT endpoints");
    }

    public void requestPermission(Context context, UsbDevice device) {
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        mUsbManager.requestPermission(device,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /** Sends the line settings as the USB CDC SET_LINE_CODING request. */
    public boolean setSerialParameter(UsbDevice device, int serialIndex, int baudRate, int dataBits,
                                      int stopBits, int parity, boolean flowControl) throws UartLibException {
        Link link = link(device);
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        int sent = link.connection.controlTransfer(0x21, 0x20, 0, link.usbInterface.getId(),
                coding, coding.length, 1000);
        if (sent != coding.length) {
            throw new UartLibException("line coding refused by " + device.getDeviceName());
        }
        return true;
    }

    public void registerDataCallback(UsbDevice device, IDataCallback callback) throws UartLibException {
        Link link = link(device);
        link.dataCallback = callback;
        link.startReading();
    }

    /** The chip's modem and line-error reports need its vendor protocol: nothing is reported. */
    public void registerModemStatusCallback(UsbDevice device, IModemStatus callback) throws UartLibException {
        link(device);
    }

    public int writeData(UsbDevice device, int serialIndex, byte[] data, int length, int timeout)
            throws UartLibException {
        Link link = link(device);
        if (!isConnected(device)) {
            throw new UartLibException(device.getDeviceName() + " is detached");
        }
        int written = link.connection.bulkTransfer(link.out, data, length, timeout);
        if (written < 0) {
            throw new UartLibException("write to " + device.getDeviceName() + " failed");
        }
        return written;
    }

    /** Line errors come only from the chip's vendor protocol, which this stand-in does not speak. */
    public long querySerialErrorCount(UsbDevice device, int serialIndex, SerialErrorType type)
            throws UartLibException {
        link(device);
        return 0;
    }

    public void disconnect(UsbDevice device) {
        Link link = find(device);
        if (link != null) {
            release(link);
        }
    }

    public void close(Context context) {
        for (Link link : mLinks.values()) {
            release(link);
        }
    }

    private Link find(UsbDevice device) {
        return device == null ? null : mLinks.get(device.getDeviceName());
    }

    private Link link(UsbDevice device) throws UartLibException {
        Link link = find(device);
        if (link == null) {
            throw new UartLibException("device not open");
        }
        return link;
    }

    /** Ends the link's reading, gives its interface and connection back and forgets it. */
    private void release(Link link) {
        mLinks.values().remove(link);
        link.stopReading();
        link.connection.releaseInterface(link.usbInterface);
        link.connection.close();
    }

    /** One open device: its connection, the claimed interface and the reading thread. */
    private static class Link {
        final UsbDeviceConnection connection;
        final UsbInterface usbInterface;
        final UsbEndpoint in;
        final UsbEndpoint out;
        volatile IDataCallback dataCallback;
        private volatile boolean reading;
        private Thread reader;
        private UsbRequest request;

        Link(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
            this.connection = connection;
            this.usbInterface = usbInterface;
            this.in = in;
            this.out = out;
        }

        synchronized void startReading() throws UartLibException {
            if (reader != null) {
                return;
            }
            request = new UsbRequest();
            if (!request.initialize(connection, in)) {
                throw new UartLibException("cannot read the bulk IN endpoint");
            }
            reading = true;
            // One byte a request: a reply frame is short and must not wait for a fuller buffer.
            reader = new Thread(() -> {
                ByteBuffer buffer = ByteBuffer.allocate(1);
                while (reading) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request) {
                        break;
                    }
                    IDataCallback callback = dataCallback;
                    int size = buffer.position();
                    if (reading && size > 0 && callback != null) {
                        callback.onData(0, Arrays.copyOf(buffer.array(), size), size);
                    }
                }
            }, "uart-read");
            reader.setDaemon(true);
            reader.start();
        }

        synchronized void stopReading() {
            reading = false;
            if (reader != null) {
                request.close();
                reader.interrupt();
                reader = null;
            }
        }
    }
}
