package com.branonex.transmitbt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of starting the app as a head unit would, under Robolectric, and plays the
 * transmitter box through Robolectric's USB shadows: the app's frames are read from the
 * connection's outgoing stream, the box's replies written as its incoming data.
 */
public class HeadUnit {
    /** Robolectric's UsbManager, keeping the connection that the app opened. */
    @Implements(UsbManager.class)
    public static class KeepingUsbManager extends ShadowUsbManager {
        static volatile UsbDeviceConnection connection;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            connection = super.openDevice(device);
            return connection;
        }
    }

    public final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    public final UsbDevice box = usbBox();
    public ActivityController<MainActivity> activity;
    public ServiceController<TransmitService> service;
    private final StringBuilder sent = new StringBuilder();

    /** The app on the given model, the box attached or not, the main screen and the service. */
    public static HeadUnit start(String model, boolean boxAttached) {
        HeadUnit unit = new HeadUnit();
        KeepingUsbManager.connection = null;
        ShadowBuild.setModel(model);
        unit.app.onCreate();
        if (boxAttached) {
            unit.usbManager().addOrUpdateUsbDevice(unit.box, true);
        }
        unit.activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(unit.app).getNextStartedService();
        if (started != null) {
            unit.service = Robolectric.buildService(TransmitService.class, started).create();
        }
        unit.idle();
        return unit;
    }

    private static UsbDevice usbBox() {
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 0xFF, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, "box",
                "transmitter", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public ShadowUsbManager usbManager() {
        return shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    }

    /** Unplugs the box, or plugs it back in, with the system's broadcast. */
    public void plug(boolean in) {
        if (in) {
            usbManager().addOrUpdateUsbDevice(box, true);
        } else {
            usbManager().removeUsbDevice(box);
        }
        app.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED
                : UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
    }

    /** The box sends these frames, each ended by \r\n. */
    public void reply(String... frames) {
        for (String frame : frames) {
            shadowOf(KeepingUsbManager.connection)
                    .writeIncomingData((frame + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** All that the app has written to the box so far. */
    public String sent() {
        try {
            if (KeepingUsbManager.connection != null) {
                InputStream stream = shadowOf(KeepingUsbManager.connection).getOutgoingDataStream();
                while (stream.available() > 0) {
                    sent.append((char) stream.read());
                }
            }
        } catch (java.io.IOException e) {
            // the connection was released: what was read stays
        }
        return sent.toString();
    }

    /** Forgets what was sent so far. */
    public void clearSent() {
        sent();
        sent.setLength(0);
    }

    /** Runs the main looper, its clock in step, and the app's threads until the condition holds. */
    public boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            later(10);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Lets the app's threads finish what they were given, the clock standing still. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    public boolean awaitSent(String frames) {
        return await(() -> sent().contains(frames));
    }

    public boolean awaitText(int viewId, String text) {
        return await(() -> text.contentEquals(text(viewId)));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on. */
    public void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public <T extends View> T view(int id) {
        return activity.get().findViewById(id);
    }

    public CharSequence text(int id) {
        TextView view = view(id);
        return view == null ? null : view.getText();
    }

    public boolean shown(int id) {
        View view = view(id);
        return view != null && view.isShown();
    }

    /** The rows of the pair page's device list: their views, top to bottom. */
    public List<View> rows() {
        RecyclerView list = view(R.id.listDevice);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The names that the device list shows. */
    public List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(((TextView) row.findViewById(R.id.tvBtName)).getText().toString());
        }
        return names;
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Closes what the start opened, so that the next test starts afresh. */
    public void stop() {
        if (!activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        idle();
        EventBus.getDefault().removeAllStickyEvents();
    }
}
