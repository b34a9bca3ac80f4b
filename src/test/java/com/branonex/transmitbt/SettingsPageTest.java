/*
 * Opens the settings tab with the box name and address already known, then checks that page's
 * frames and views. It covers the version reply and reboot, the upgrade mode that the box's UP
 * replies switch on and off, and the volume control. While upgrading, the tab bar stays on
 * settings until the box reports the mode is over.
 */
package com.branonex.transmitbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private HeadUnit unit;

    @Before
    public void startOnSettingsPage() {
        // The name and address are given first so they are not asked again. The tab switch happens
        // after clearSent, so the settings page's own frames are seen.
        unit = HeadUnit.start("GT6", true);
        unit.reply("MMCarKit", "DB001122334455");
        assertTrue(unit.awaitText(R.id.tvBtName, "CarKit"));
        unit.clearSent();
        unit.click(R.id.btnSet);
        assertTrue(unit.view(R.id.btnSet).isSelected());
        assertFalse(unit.shown(R.id.tvBtName));
    }

    @After
    public void stop() {
        unit.stop();
    }

    private String string(int id) {
        return unit.app.getString(id);
    }

    @Test
    public void versionShownAndRebootSent() {
        // Opening the settings page sends AT#SV and then AT#UP2.
        assertTrue(unit.awaitSent("AT#SV\r\nAT#UP2\r\n"));
        unit.reply("MW1.2.3");
        // The text after MW is shown after the version label.
        assertTrue(unit.awaitText(R.id.tvBtVersion, string(R.string.str_bt_version) + "1.2.3"));
        unit.click(R.id.btnReboot);
        assertTrue(unit.awaitSent("AT#CZ\r\n"));
    }

    @Test
    public void upgradeModeFollowsTheBoxAndLocksThePairTab() {
        unit.click(R.id.btnUpgrade);
        assertTrue(unit.awaitSent("AT#UP1\r\n"));
        // The box's UP1 reply turns the button into the end label and shows the upgrade tips with
        // a cancel button.
        unit.reply("UP1");
        assertTrue(unit.awaitText(R.id.btnUpgrade, string(R.string.str_bt_upgrade_end)));
        assertEquals(string(R.string.str_bt_upgrade_end_tip), unit.text(R.id.tvUpgradeTip).toString());
        assertEquals(string(R.string.str_bt_upgrade_tip2), unit.text(R.id.tvUpgradeTip2).toString());
        assertTrue(unit.shown(R.id.layoutUpgradeTip));
        assertTrue(unit.shown(R.id.btnUpgradeCancel));
        // While upgrading, the pair tab does nothing: after the tap, settings stays selected and
        // the pair page stays hidden.
        unit.click(R.id.btnPair);
        assertTrue(unit.view(R.id.btnSet).isSelected());
        assertFalse(unit.shown(R.id.tvBtName));

        unit.click(R.id.btnUpgradeCancel);
        assertTrue(unit.shown(R.id.layoutUpgradeCancelTip));
        unit.click(R.id.btnUpgradeCancelNo);
        assertFalse(unit.shown(R.id.layoutUpgradeCancelTip));
        unit.click(R.id.btnUpgradeCancel);
        // Confirming the cancel hides both tips and sends AT#UP0, and the button resets once the
        // box answers UP0.
        unit.click(R.id.btnUpgradeCancelYes);
        assertFalse(unit.shown(R.id.layoutUpgradeCancelTip));
        assertFalse(unit.shown(R.id.layoutUpgradeTip));
        assertTrue(unit.awaitSent("AT#UP1\r\nAT#UP0\r\n"));
        unit.reply("UP0");
        assertTrue(unit.awaitText(R.id.btnUpgrade, string(R.string.str_bt_upgrade)));

        // An UP1 sent by the box on its own also enters upgrade mode, and the button then ends it
        // with AT#UP0.
        unit.reply("UP1");
        assertTrue(unit.await(() -> unit.shown(R.id.layoutUpgradeTip)));
        unit.click(R.id.btnUpgrade);
        assertTrue(unit.awaitSent("AT#UP0\r\nAT#UP0\r\n"));
        unit.reply("UP0");
        assertTrue(unit.awaitText(R.id.btnUpgrade, string(R.string.str_bt_upgrade)));
        // Ending this way shows the finish tip without the cancel button, and the tip closes after
        // three seconds.
        assertEquals(string(R.string.str_bt_upgrade_finish_tip), unit.text(R.id.tvUpgradeTip2).toString());
        assertTrue(unit.shown(R.id.layoutUpgradeTip));
        assertFalse(unit.shown(R.id.btnUpgradeCancel));
        unit.later(3000);
        assertFalse(unit.shown(R.id.layoutUpgradeTip));
        unit.click(R.id.btnPair);
        assertTrue(unit.shown(R.id.tvBtName));
    }

    @Test
    public void volumeStaysWithinBoundsIsShownSentAndKept() {
        // The volume starts at 10.
        assertEquals("10", unit.text(R.id.tvVolumeVolume).toString());
        for (int i = 0; i < 6; i++) {
            unit.click(R.id.btnVolumeAdd);
        }
        assertEquals("15", unit.text(R.id.tvVolumeVolume).toString());
        assertEquals(R.drawable.img_volume_15,
                shadowOf(unit.view(R.id.imageSeekbar).getBackground()).getCreatedFromResId());
        // Each click sends AT#CU with the volume. The cap is 15, so the sixth click sends 15
        // again. The level also chooses the seekbar drawable and is saved in preferences.
        assertTrue(unit.awaitSent("AT#CU14\r\nAT#CU15\r\nAT#CU15\r\n"));
        assertEquals(15, unit.app.getSharedPreferences("com.branonex.transmitbt.volume",
                Context.MODE_PRIVATE).getInt("volume", -1));
        unit.clearSent();
        unit.activity.pause().resume();
        // Resuming sends the saved volume again as AT#CU15.
        assertTrue(unit.awaitSent("AT#CU15\r\n"));

        // From 15, sixteen clicks reach 0 after fifteen of them. The last click keeps the volume
        // at 0 and sends AT#CU0 once more.
        for (int i = 0; i < 16; i++) {
            unit.click(R.id.btnVolumeReduce);
        }
        assertEquals("0", unit.text(R.id.tvVolumeVolume).toString());
        assertEquals(R.drawable.img_volume_0,
                shadowOf(unit.view(R.id.imageSeekbar).getBackground()).getCreatedFromResId());
        assertTrue(unit.awaitSent("AT#CU1\r\nAT#CU0\r\nAT#CU0\r\n"));
    }
}
