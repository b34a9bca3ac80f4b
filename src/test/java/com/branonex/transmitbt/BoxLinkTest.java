/*
 * Plays the box link through HeadUnit's USB shadows. The tests cover searching for a missing box,
 * reconnecting after unplug and plug, asking for the box address until a DB reply comes, sending
 * while the box is full, and the two test broadcasts. Time moves only through later and await, so
 * each check states how far the main clock has run.
 */
package com.branonex.transmitbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemProperties;
import android.widget.ImageView;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxLinkTest {
    private HeadUnit unit;

    @After
    public void stop() {
        unit.stop();
    }

    @Test
    public void searchesThreeTimesThenNotFoundAndRetryFindsTheBox() {
        unit = HeadUnit.start("GT6", false);
        assertTrue(unit.shown(R.id.layoutSearching));
        assertTrue(((AnimationDrawable) ((ImageView) unit.view(R.id.imgSearching)).getBackground()).isRunning());
        // At three seconds the searching layout is still shown, and by four seconds it gives way
        // to the error layout with the not-found tip.
        unit.later(3000);
        assertTrue(unit.shown(R.id.layoutSearching));
        unit.later(1000);
        assertFalse(unit.shown(R.id.layoutSearching));
        assertTrue(unit.shown(R.id.layoutError));
        assertEquals(unit.app.getString(R.string.str_bt_not_found_tip), unit.text(R.id.tvLayoutError).toString());

        // The box is attached before Retry, so the new search finds it at once: the search layout
        // goes away and the full opening sequence goes out.
        unit.usbManager().addOrUpdateUsbDevice(unit.box, true);
        unit.click(R.id.btnRetrySearch);
        assertFalse(unit.shown(R.id.layoutSearch));
        assertTrue(unit.awaitSent("AT#SV\r\nAT#MM\r\nAT#PL\r\nAT#VE\r\nAT#MH\r\nAT#CU10\r\n"));
    }

    @Test
    public void unplugSearchesAgainAndPlugReconnects() {
        unit = HeadUnit.start("GT6", true);
        assertTrue(unit.awaitSent("AT#CU10\r\n"));
        unit.plug(false);
        // The unplug is noticed through the detach broadcast that plug sends, and await runs the
        // clock until the searching layout returns.
        assertTrue(unit.await(() -> unit.shown(R.id.layoutSearching)));
        unit.clearSent();
        unit.plug(true);
        assertFalse(unit.shown(R.id.layoutSearch));
        assertTrue(unit.awaitSent("AT#SV\r\nAT#MM\r\n"));
        // The box name is the text after MM, so MMCarKit shows CarKit.
        unit.reply("MMCarKit");
        assertTrue(unit.awaitText(R.id.tvBtName, "CarKit"));
    }

    @Test
    public void boxAddressIsAskedUntilKnownThenStoredAndAnnounced() throws InterruptedException {
        unit = HeadUnit.start("GT6", true);
        assertTrue(unit.awaitSent("AT#CU10\r\n"));
        unit.clearSent();
        // After two more seconds the address is asked again, because no DB reply has come yet.
        unit.later(2000);
        assertTrue(unit.awaitSent("AT#VE\r\n"));
        // The twelve digits after DB become the stored system property and are announced by
        // broadcast.
        unit.reply("DB001122334455");
        assertTrue(unit.await(() ->
                "001122334455".equals(SystemProperties.get("persist.sys.data.externalBoxBt.address"))));
        assertTrue(shadowOf(unit.app).getBroadcastIntents().stream()
                .anyMatch(i -> "ZXW_ACTION_EXTERNAL_BOX_BT_ADDRESS".equals(i.getAction())));
        unit.clearSent();
        unit.later(4000);
        // settle lets the sending threads flush while the clock stands still, so a missing AT#VE
        // after four more seconds shows that the asking stopped.
        unit.settle();
        assertFalse(unit.sent().contains("AT#VE"));
    }

    @Test
    public void aBoxSlowToTakeAFrameHoldsUpNoOtherSender() throws Exception {
        unit = HeadUnit.start("GT6", true);
        assertTrue(unit.awaitSent("AT#CU10\r\n"));
        // The box takes 1024 bytes until they are read: the rest of a longer frame waits.
        unit.service.get().sendData("Q".repeat(2000));
        InputStream box = shadowOf(HeadUnit.KeepingUsbManager.connection).getOutgoingDataStream();
        // The loop only checks available() and reads nothing, so the box stays full at 1024 bytes
        // while the second sender runs. It gives up after about three seconds.
        for (int i = 0; i < 300 && box.available() < 1024; i++) {
            Thread.sleep(10);
        }
        Thread caller = new Thread(() -> unit.service.get().sendData("QB"));
        caller.start();
        caller.join(1000);
        // heldUp must be taken before awaitSent, because reading the sent data drains the box and
        // would free a blocked caller.
        boolean heldUp = caller.isAlive();
        assertTrue(unit.awaitSent("AT#QB\r\n"));
        assertFalse(heldUp);
    }

    @Test
    public void broadcastHooksSendRawCommandsAndShowOverlays() {
        unit = HeadUnit.start("GT6", true);
        // The bt_test broadcast wraps its data as a frame, so QA goes out as AT#QA.
        unit.app.sendBroadcast(new Intent("bt_test").putExtra("data", "QA"));
        assertTrue(unit.awaitSent("AT#QA\r\n"));
        // A dialog_test broadcast with the value 13 shows the error layout with the USB-disconnect
        // tip.
        unit.app.sendBroadcast(new Intent("dialog_test").putExtra("data", 13));
        unit.idle();
        assertTrue(unit.shown(R.id.layoutError));
        assertEquals(unit.app.getString(R.string.str_bt_disconnect_usb_tip), unit.text(R.id.tvLayoutError).toString());
    }
}
