// Stand-in for the outside ad SDK, written from its callers in this project (not the real code).
package com.mbridge.msdk.foundation.entity;

/**
 * An ad campaign.
 */
public class CampaignEx {
}
