package com.lantano.adsmobusi;

/**
 * Values that the ad server sends as ints: each one is the ordinal of its enum constant.
 */
class Constants {

    /**
     * Reordering or inserting constants changes which server int maps to which value.
     */
    enum BannerSize { B320x50, B300x250 }

    enum HTTPResponse { OK, KO }

    enum AutoStates { AUTO_OFF, AUTO_ON }

    enum BannerAutoPosition { TOP, BOTTOM }
}
