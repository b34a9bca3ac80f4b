/*
 * Starts the app through HeadUnit and checks launch: a supported model gets the service, the pair
 * page and the opening frames to the box, and any other model gets only an unsupported notice. It
 * also checks that resuming repeats the opening frames, that closing the screen stops the service
 * and drops the box link, and that the running-service lookup matches the full class name.
 */
package com.branonex.transmitbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenmerel.uartlib.WCHUARTManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private HeadUnit unit;

    @After
    public void stop() {
        unit.stop();
    }

    @Test
    public void supportedModelStartsServiceOnPairPage() {
        unit = HeadUnit.start("GT7Pro-CAR", true);
        assertNotNull(unit.service);
        assertTrue(unit.shown(R.id.tvBtName));
        assertTrue(unit.view(R.id.btnPair).isSelected());
        assertFalse(unit.view(R.id.btnSet).isSelected());
        assertTrue(unit.awaitSent("AT#SV\r\n"));
        unit.click(R.id.btnSet);
        // Recreating the screen after switching to settings must come back with exactly two
        // fragments and the pair page in front, so restoring adds no copies of a page.
        unit.activity.recreate();
        assertEquals(2, unit.activity.get().getSupportFragmentManager().getFragments().size());
        assertTrue(unit.shown(R.id.tvBtName));
        assertFalse(unit.shown(R.id.tvBtVersion));
    }

    @Test
    public void otherModelShowsUnsupportedScreenWithoutService() {
        unit = HeadUnit.start("SM-T500", true);
        assertNull(unit.service);
        assertNull(unit.view(R.id.frameMain));
        // The unsupported screen takes the place of the usual layout: the first child of the
        // content view holds the notice as its first TextView.
        ViewGroup screen = (ViewGroup) ((ViewGroup) unit.view(android.R.id.content)).getChildAt(0);
        assertEquals(unit.app.getString(R.string.str_unsupported),
                ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void resumeChecksAgainAndClosingStopsService() {
        unit = HeadUnit.start("GT6", true);
        assertTrue(unit.awaitSent("AT#CU10\r\n"));
        unit.clearSent();
        unit.activity.pause().resume();
        // Resuming sends the whole opening sequence again, ending with AT#CU10 as at start.
        assertTrue(unit.awaitSent("AT#SV\r\nAT#MM\r\nAT#PL\r\nAT#VE\r\nAT#MH\r\nAT#CU10\r\n"));
        unit.activity.pause().stop().destroy();
        // Destroying the activity makes the service stop itself and leaves the box disconnected in
        // the UART manager.
        assertTrue(shadowOf(unit.service.get()).isStoppedBySelf());
        assertFalse(WCHUARTManager.getInstance().isConnected(unit.box));
    }

    @Test
    public void serviceAliveMatchesFullClassName() {
        unit = HeadUnit.start("GT6", false);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(unit.app, TransmitService.class);
        ActivityManager manager = (ActivityManager) unit.app.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(unit.app.isServiceAlive(unit.app, TransmitService.class.getName()));
        shadowOf(manager).setServices(Collections.singletonList(info));
        assertTrue(unit.app.isServiceAlive(unit.app, TransmitService.class.getName()));
        // The simple name alone does not match, because the lookup compares the full class name.
        assertFalse(unit.app.isServiceAlive(unit.app, "TransmitService"));
    }
}
