// Stand-in for the outside ad SDK, written from its callers in this project (not the real code).
package com.mbridge.msdk.mbnative.controller;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.ArrayList;
import java.util.List;

/**
 * A native ad unit's controller: hands campaign clicks to its click handler and keeps its own
 * click reports in reportedClicks.
 */
public class NativeController {
    public CampaignClickHandler campaignClickHandler;
    public String unitId;
    public final List<CampaignEx> reportedClicks = new ArrayList<>();

    public NativeController(String unitId, CampaignClickHandler campaignClickHandler) {
        this.unitId = unitId;
        this.campaignClickHandler = campaignClickHandler;
    }

    /** The controller's own click report (a compiler-made accessor in the original). */
    static void access$49800(NativeController controller, CampaignEx campaign) {
        controller.reportedClicks.add(campaign);
    }

    public interface CampaignClickHandler {
        void onCampaignClick(CampaignEx campaign, String unitId);
    }
}
