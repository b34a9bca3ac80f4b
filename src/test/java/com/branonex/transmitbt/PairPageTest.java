/*
 * Drives the pair page through box frames and taps. The box's replies fill the paired list (MX
 * frames) and the scan results (SF frames), and the page merges both into one list of rows. Taps
 * on rows, buttons and the PIN layout must then send the expected AT frames in order. Each test
 * starts from the same attached box, and the helpers wait for rows or a status text before
 * checking further.
 */
package com.branonex.transmitbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairPageTest {
    private HeadUnit unit;

    /**
     * Each test waits until the opening sequence has ended with AT#CU10 and then forgets it, so
     * only the frames a test triggers are checked.
     */
    @Before
    public void start() {
        unit = HeadUnit.start("GT6", true);
        assertTrue(unit.awaitSent("AT#CU10\r\n"));
        unit.clearSent();
    }

    /** The box tells its name and address, so that they are not asked again. */
    private void boxKnown() {
        unit.reply("MMCarKit", "DB001122334455");
        assertTrue(unit.awaitText(R.id.tvBtName, "CarKit"));
    }

    @After
    public void stop() {
        unit.stop();
    }

    /**
     * Order counts here: the rows must equal the given names from top to bottom.
     */
    private boolean awaitRows(String... names) {
        return unit.await(() -> unit.rowNames().equals(Arrays.asList(names)));
    }

    private boolean awaitStatus(int text) {
        return unit.awaitText(R.id.tvBtStatus, unit.app.getString(text));
    }

    /** The box's paired list: Phone (connected) and Tablet. */
    private void pairedPhoneAndTablet() {
        boxKnown();
        // Each MX frame holds the list position, a twelve-digit address, a connected flag and the
        // name. For example, MX11122334455661Phone is position 1, address 112233445566, flag 1,
        // name Phone.
        unit.reply("MX11122334455661Phone", "MX2AABBCCDDEEFF0Tablet");
        assertTrue(awaitRows("Phone", "Tablet"));
        assertTrue(awaitStatus(R.string.str_bt_connected));
        // clearSent drops the frames the lists triggered, so each test sees only its own.
        unit.clearSent();
    }

    private void tapRow(int index) {
        unit.rows().get(index).performClick();
        unit.idle();
    }

    @Test
    public void boxNameAskedUntilKnownAndConnectionStateShown() throws InterruptedException {
        // With no name reply yet, MM is asked again once the clock has run 1.5 seconds.
        unit.later(1500);
        assertTrue(unit.awaitSent("AT#MM\r\n"));
        unit.reply("MMCarKit");
        assertTrue(unit.awaitText(R.id.tvBtName, "CarKit"));
        // The frames IB, IV, IA and SY move the status to connected, connecting, not connected and
        // connected again.
        unit.reply("IB112233445566");
        assertTrue(awaitStatus(R.string.str_bt_connected));
        unit.reply("IV");
        assertTrue(awaitStatus(R.string.str_bt_connecting));
        unit.reply("IA");
        assertTrue(awaitStatus(R.string.str_bt_not_connected));
        unit.reply("SYX665544332211,Car");
        assertTrue(awaitStatus(R.string.str_bt_connected));
        unit.clearSent();
        unit.later(4000);
        // Once the name is known, four more seconds followed by settle send no further AT#MM.
        unit.settle();
        assertFalse(unit.sent().contains("AT#MM"));
    }

    @Test
    public void scanListsFoundPhonesAndButtonOrBackStopsIt() {
        boxKnown();
        unit.clearSent();
        unit.click(R.id.btnPairSearch);
        assertTrue(unit.shown(R.id.tvScanningTip));
        // Starting a scan sends AT#PL and then AT#IQ.
        assertTrue(unit.awaitSent("AT#PL\r\nAT#IQ\r\n"));
        unit.reply("ST", "SF112233445566Phone", "SFAABBCCDDEEFFTablet");
        assertTrue(awaitRows("Phone", "Tablet"));
        // Pressing the search button during a scan sends AT#ST, and Back does the same.
        unit.click(R.id.btnPairSearch);
        assertTrue(unit.awaitSent("AT#ST\r\n"));
        unit.clearSent();
        unit.activity.get().onBackPressed();
        assertTrue(unit.awaitSent("AT#ST\r\n"));
        // The scanning tip stays until the box answers SH, and the rows found remain afterwards.
        unit.reply("SH");
        assertTrue(unit.await(() -> !unit.shown(R.id.tvScanningTip)));
        assertEquals(Arrays.asList("Phone", "Tablet"), unit.rowNames());
    }

    @Test
    public void pairedListMergesWithScanResultsAndMarksConnected() {
        pairedPhoneAndTablet();
        List<View> rows = unit.rows();
        assertTrue(rows.get(0).findViewById(R.id.imgConnected).isShown());
        assertFalse(rows.get(1).findViewById(R.id.imgConnected).isShown());
        // Phone is already paired, so its SF frame adds no row, while Laptop is new and goes after
        // the paired rows.
        unit.reply("SF112233445566Phone", "SF665544332211Laptop");
        assertTrue(awaitRows("Phone", "Tablet", "Laptop"));
        // Paired rows have a delete button and scanned rows do not.
        assertTrue(unit.rows().get(1).findViewById(R.id.btnDelete).isShown());
        assertFalse(unit.rows().get(2).findViewById(R.id.btnDelete).isShown());
        // An MX frame giving Tablet position 1 moves Tablet to the top.
        unit.reply("MX1AABBCCDDEEFF0Tablet");
        assertTrue(awaitRows("Tablet", "Phone", "Laptop"));
        // After F0 only the scanned devices, Phone and Laptop, remain, because Tablet was only in
        // the paired list.
        unit.reply("F0");
        assertTrue(awaitRows("Phone", "Laptop"));
    }

    @Test
    public void tapConfirmConnectsDisconnectingTheOtherFirst() {
        pairedPhoneAndTablet();
        // Tablet is not connected, so tapping its row asks whether to connect.
        tapRow(1);
        assertTrue(unit.shown(R.id.layoutTip));
        assertEquals(unit.app.getString(R.string.str_bt_connect_tip), unit.text(R.id.tvConnectTip).toString());
        unit.click(R.id.btnCancel);
        assertFalse(unit.shown(R.id.layoutTip));
        tapRow(1);
        unit.click(R.id.btnOK);
        assertFalse(unit.shown(R.id.layoutTip));
        // Confirming sends the stop frames, disconnects the current device with AT#CD, and then
        // connects to Tablet's address.
        assertTrue(unit.awaitSent("AT#ST\r\nAT#ST\r\nAT#CD\r\nAT#CCAABBCCDDEEFF\r\n"));
    }

    @Test
    public void disconnectByTapOrButtonAndReconnectButton() {
        pairedPhoneAndTablet();
        tapRow(0);
        // Tapping the connected Phone asks whether to disconnect instead.
        assertEquals(unit.app.getString(R.string.str_bt_disconnect_tip), unit.text(R.id.tvConnectTip).toString());
        unit.click(R.id.btnOK);
        assertTrue(unit.awaitSent("AT#ST\r\nAT#CD\r\n"));
        unit.click(R.id.btnPairDisconnect);
        assertTrue(unit.awaitSent("AT#ST\r\nAT#CD\r\nAT#CD\r\n"));
        // While the status still shows connected, the connect button sends nothing: the expected
        // frames have no AT#CC before the IA reply.
        unit.click(R.id.btnPairConnect);
        unit.reply("IA");
        assertTrue(awaitStatus(R.string.str_bt_not_connected));
        unit.click(R.id.btnPairConnect);
        // Once the status is not connected, the button sends AT#CC with Phone's address,
        // 112233445566.
        assertTrue(unit.awaitSent("AT#CD\r\nAT#CD\r\nAT#CC112233445566\r\n"));
    }

    @Test
    public void deleteSendsCvThenAsksForThePairedList() {
        pairedPhoneAndTablet();
        unit.rows().get(0).findViewById(R.id.btnDelete).performClick();
        assertTrue(unit.awaitSent("AT#CV\r\n"));
        // AT#PL is not sent right after AT#CV; it follows only after 1.5 seconds have passed.
        assertFalse(unit.sent().contains("AT#PL"));
        unit.later(1500);
        assertTrue(unit.awaitSent("AT#CV\r\nAT#PL\r\n"));
    }

    @Test
    public void pinFromBoxOpensLayoutAndOkSendsIt() {
        unit.reply("PI");
        assertTrue(unit.await(() -> unit.shown(R.id.layoutPinConfirm)));
        // The last keyboard broadcast is the one checked, and its status 1 comes with the PIN
        // layout opening.
        Intent keyboard = shadowOf(unit.app).getBroadcastIntents().stream()
                .filter(i -> "ZXW_ACTION_KSW_SHOW_SOFT_KEYBOARD".equals(i.getAction()))
                .reduce((first, last) -> last).get();
        assertEquals(1, keyboard.getIntExtra("status", -1));
        EditText pin = unit.view(R.id.editPin);
        pin.setText("12345678");
        // The PIN field keeps at most six characters, so eight typed digits become 123456.
        assertEquals("123456", pin.getText().toString());
        unit.click(R.id.btnPinOk);
        assertFalse(unit.shown(R.id.layoutPinConfirm));
        assertTrue(unit.awaitSent("AT#PI123456\r\n"));

        unit.reply("PI");
        assertTrue(unit.await(() -> unit.shown(R.id.layoutPinConfirm)));
        unit.click(R.id.btnPinCancel);
        assertFalse(unit.shown(R.id.layoutPinConfirm));
        unit.reply("PI");
        assertTrue(unit.await(() -> unit.shown(R.id.layoutPinConfirm)));
        // Back closes the PIN layout without finishing the activity.
        unit.activity.get().onBackPressed();
        unit.idle();
        assertFalse(unit.shown(R.id.layoutPinConfirm));
        assertFalse(unit.activity.get().isFinishing());
    }
}
