package com.lantano.adsmobusi;

/**
 * The ad server's "type_advert" is the ordinal. Every type but BANNER is shown by LantanoAdActivity.
 */
public enum LantanoAdType {
    /**
     * Order matters: inserting a constant changes which server value means which type.
     */
    BANNER,
    INTERSTITIAL
}
