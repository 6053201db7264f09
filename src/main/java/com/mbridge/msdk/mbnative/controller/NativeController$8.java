/*
 * Handles a confirmation dialog for one native campaign: confirming reports the click to the
 * controller's click handler with its unit id, then hands the campaign back to the controller.
 */
package com.mbridge.msdk.mbnative.controller;

import com.mbridge.msdk.foundation.entity.CampaignEx;

final class NativeController$8 implements com.mbridge.msdk.widget.dialog.ConfirmDialogListener {
    final NativeController controller;
    final CampaignEx campaign;
    
    NativeController$8(final NativeController controller, final CampaignEx campaign) {
        this.controller = controller;
        this.campaign = campaign;
    }
    
    @Override
    public final void onConfirm() {
        this.controller.campaignClickHandler.onCampaignClick(this.campaign, this.controller.unitId);
        NativeController.access$49800(this.controller, this.campaign);
    }
    /**
     * Cancel and dismiss do nothing, so the click is never reported.
     */
    @Override
    public final void onCancel() {
    }
    @Override
    public final void onDismiss() {
    }
}
