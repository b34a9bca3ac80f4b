package com.branonex.transmitbt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the app as a GT6 head unit starts it, with the box attached.
 * Prints what the pair page shows and the frames that the app sent to the box.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        HeadUnit unit = HeadUnit.start("GT6", true);
        unit.await(() -> unit.sent().matches("(?s).*AT#CU\\d+\r\n"));
        System.out.println("Searching overlay shown: " + unit.shown(R.id.layoutSearch));
        System.out.println("Pair page: name '" + unit.text(R.id.tvBtName) + "', state '"
                + unit.text(R.id.tvBtStatus) + "'");
        System.out.println("Frames sent to the box:");
        System.out.print(unit.sent().replace("\r\n", "\n"));
        unit.stop();
    }
}
