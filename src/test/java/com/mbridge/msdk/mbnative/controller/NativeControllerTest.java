/*
 * Tests the listener that the controller makes for a campaign: confirming hands the campaign and
 * the unit ID to the handler given to the controller and adds the campaign to reportedClicks,
 * while cancelling or dismissing does neither. The handler lambda appends each campaign and unit
 * ID pair to clicks so the tests can check what arrived.
 */
package com.mbridge.msdk.mbnative.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NativeControllerTest {
    private final List<Object[]> clicks = new ArrayList<>();
    private final NativeController controller = new NativeController("unit-1", (c, unitId) -> clicks.add(new Object[] {c, unitId}));
    private final CampaignEx campaign = new CampaignEx();

    @Test
    public void confirmHandsCampaignAndCurrentUnitIdToHandlerAndReports() {
        final NativeController$8 listener = new NativeController$8(controller, campaign);
        // The unit ID changes after the listener exists, so the assertion below shows that confirm
        // reads the controller's current unit ID, not the one from construction.
        controller.unitId = "unit-2";
        listener.onConfirm();
        assertEquals(1, clicks.size());
        assertSame(campaign, clicks.get(0)[0]);
        assertEquals("unit-2", clicks.get(0)[1]);
        assertEquals(List.of(campaign), controller.reportedClicks);
    }

    @Test
    public void cancelOrDismissLeavesClickUnhandled() {
        final NativeController$8 listener = new NativeController$8(controller, campaign);
        listener.onCancel();
        listener.onDismiss();
        assertTrue(clicks.isEmpty());
        assertTrue(controller.reportedClicks.isEmpty());
    }
}
