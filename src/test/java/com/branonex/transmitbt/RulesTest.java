/*
 * Checks the lower-level rules directly. Bytes are split into frames and each reply kind is
 * handled, including odd or empty frames. The list adapter merges paired and scanned devices, and
 * HexUtil converts between hex text and bytes. Some tests call private members through reflection
 * or build parts without HeadUnit, and then they clean up shared state themselves.
 */
package com.branonex.transmitbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import cn.zenmerel.uartlib.f.HexUtil;

import com.branonex.transmitbt.adapter.BTDevAdapter;
import com.branonex.transmitbt.bean.BTDevNameHolder;
import com.branonex.transmitbt.util.DeviceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules that the jobs rest on: framing, reply kinds, the list merge, hex conversions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private HeadUnit unit;

    @After
    public void stop() {
        // Some tests build no HeadUnit, so there may be nothing to stop.
        if (unit != null) {
            unit.stop();
        }
    }

    private boolean awaitStatus(int text) {
        return unit.awaitText(R.id.tvBtStatus, unit.app.getString(text));
    }

    @Test
    public void byteStreamIsSplitIntoFramesAtCrLfOnly() throws Exception {
        unit = HeadUnit.start("GT6", true);
        // parseData is private, so reflection feeds it byte chunks as if they were read from USB.
        Method parseData = DeviceUtil.class.getDeclaredMethod("parseData", byte[].class);
        parseData.setAccessible(true);
        DeviceUtil link = unit.service.get().mDeviceUtil;
        // MMCar, Kit with a carriage return, and a line feed arrive in separate chunks, splitting
        // even the line end. They still join into the single frame MMCarKit, which is followed by
        // the IB and SF frames of the third chunk.
        parseData.invoke(link, (Object) "MMCar".getBytes());
        parseData.invoke(link, (Object) "Kit\r".getBytes());
        parseData.invoke(link, (Object) "\nIB112233445566\r\nSF665544332211Phone\r\n".getBytes());
        assertTrue(unit.awaitText(R.id.tvBtName, "CarKit"));
        assertTrue(awaitStatus(R.string.str_bt_connected));
        assertTrue(unit.await(() -> unit.rowNames().equals(Collections.singletonList("Phone"))));
        // A lone line feed does not end a frame, so MMA, line feed, B gives a name that keeps the
        // line feed.
        parseData.invoke(link, (Object) "MMA\nB\r\n".getBytes());
        assertTrue(unit.awaitText(R.id.tvBtName, "A\nB"));
    }

    @Test
    public void replyKindsAndTheirEdgeCases() {
        // The local adapter address is set before start. The SF frame for aabbccddeeff below, its
        // lowercase form without colons, adds no row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
        unit = HeadUnit.start("GT6", true);
        // After IB, an IF frame whose address digits are all zero leaves the status connected,
        // while IF112233445566 below sets it to not connected.
        unit.reply("IB112233445566", "IF000000000000", "MMone");
        assertTrue(unit.awaitText(R.id.tvBtName, "one"));
        assertTrue(awaitStatus(R.string.str_bt_connected));
        unit.reply("IF112233445566");
        assertTrue(awaitStatus(R.string.str_bt_not_connected));

        // An SF frame with no name shows the scanning tip but adds no row.
        unit.reply("SF112233445566");
        assertTrue(unit.await(() -> unit.shown(R.id.tvScanningTip)));
        // The empty frame, M and OK are passed over without blocking later frames: MMtwo still
        // sets the name, and Phone is the only row.
        unit.reply("SFaabbccddeeffHeadUnit", "SF665544332211Phone", "", "M", "OK", "MMtwo");
        assertTrue(unit.awaitText(R.id.tvBtName, "two"));
        assertTrue(unit.await(() -> unit.rowNames().equals(Collections.singletonList("Phone"))));
    }

    @Test
    public void commonBoardPortIsNoLongerOpenedOnceTheServiceCloses() throws Exception {
        // The service is built without HeadUnit, and mIsCommon is set through reflection before
        // create.
        ServiceController<TransmitService> service = Robolectric.buildService(TransmitService.class);
        Field common = TransmitService.class.getDeclaredField("mIsCommon");
        common.setAccessible(true);
        common.setBoolean(service.get(), true);
        service.create();
        // The count of log entries under SerialPortManager is the measure here: one at create, a
        // second after five seconds of clock, and no more in the ten seconds after destroy.
        assertEquals(1, ShadowLog.getLogsForTag("SerialPortManager").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, ShadowLog.getLogsForTag("SerialPortManager").size());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, ShadowLog.getLogsForTag("SerialPortManager").size());
        // No HeadUnit exists to stop, so sticky events are removed here for the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void adapterListsPairedFirstThenScannedDevicesNotYetListed() {
        BTDevAdapter adapter = new BTDevAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>());
        // The paired list holds A and B and the scan results hold B and C. The scanned B repeats a
        // paired address and is left out, so three rows result.
        adapter.setData(
                Arrays.asList(new BTDevNameHolder("A", "Phone"), new BTDevNameHolder("B", "Tablet")),
                Arrays.asList(new BTDevNameHolder("B", "Tablet again"), new BTDevNameHolder("C", "Laptop")));
        List<String> names = new ArrayList<>();
        List<Boolean> deletable = new ArrayList<>();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound by hand, without a RecyclerView laying them out.
            BTDevAdapter.MyViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            names.add(holder.tvBtName.getText().toString());
            deletable.add(holder.btnDelete.getVisibility() == View.VISIBLE);
        }
        assertEquals(Arrays.asList("Phone", "Tablet", "Laptop"), names);
        assertEquals(Arrays.asList(true, true, false), deletable);
    }

    @Test
    public void hexConversions() {
        // hexStringToString skips spaces, drops an odd trailing digit (414 gives A), and returns
        // an empty string for null.
        assertEquals("AB", HexUtil.hexStringToString("41 42"));
        assertEquals("A", HexUtil.hexStringToString("414"));
        assertEquals("\u4f60", HexUtil.hexStringToString("C4E3"));
        assertEquals("", HexUtil.hexStringToString(null));
        // bytesToHex writes the first count bytes as two digits and a space each, and returns an
        // empty string when count is larger than the array.
        assertEquals("0A FF ", HexUtil.bytesToHex(new byte[]{0x0A, (byte) 0xFF}, 2));
        assertEquals("0A ", HexUtil.bytesToHex(new byte[]{0x0A, (byte) 0xFF}, 1));
        assertEquals("", HexUtil.bytesToHex(new byte[]{0x0A}, 2));
        // hexStringToBytes ignores spaces and case and pads an odd last digit with a zero low
        // nibble, so bC gives 0xC0. A non-hex character such as z counts as zero, and a blank
        // string gives an empty array.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xC0}, HexUtil.hexStringToBytes("A bC"));
        assertArrayEquals(new byte[]{0x01}, HexUtil.hexStringToBytes("z1"));
        assertArrayEquals(new byte[0], HexUtil.hexStringToBytes(" "));
        // stringToHex writes two digits for each character, with no separators.
        assertEquals("4142", HexUtil.stringToHex("AB"));
    }
}
