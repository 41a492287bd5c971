/*
 * Holds the settings of one ad as the server describes them: zone, ad type, banner size, timing
 * and close flags, media, link and pixel URLs, and raw image bytes. AdRequest.getInfoFromJSON
 * creates each instance and fills most fields through the package-private setters. The three
 * close-related fields and the two image byte arrays are not filled there, so they keep the
 * constructor defaults unless set elsewhere. The constructor gives every reference field a
 * non-null value, so readers get empty strings and empty arrays rather than null.
 */
package com.lantano.adsmobusi;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Every field is a primitive, a String, a byte array or an enum, so default Java serialization can
 * write the whole object.
 */
class AdInfo implements Serializable {
    private String zoneId;
    /**
     * Set from the JSON integer type_advert, which AdRequest uses as an index into
     * LantanoAdType.values().
     */
    private LantanoAdType typeAdvert;
    /**
     * Stored as an ordinal of Constants.BannerSize, not as the enum; the server's integer is kept
     * unchecked.
     */
    private int bannerSize;
    private int auto;
    private int timeout;
    private int close;
    private int repeatTime;
    private int position;
    private String imgUrlPortrait;
    private String imgUrlLandscape;
    private String videoUrl;
    private int mute;
    private String linkUrl;
    private String pixelUrl;
    /**
     * The setters keep the caller's array and the getters return that same array, so changes made
     * through either side show in this object.
     */
    private byte[] imgPortrait;
    private byte[] imgLandscape;

    /**
     * These three fields have public accessors, unlike the package-private ones below, and
     * AdRequest never sets them from JSON.
     */
    private int bannerClosePosition;
    private int bannerCloseVisibility;
    private int interstitialClosePosition;

    public int getBannerClosePosition() {
        return bannerClosePosition;
    }

    public void setBannerClosePosition(int bannerClosePosition) {
        this.bannerClosePosition = bannerClosePosition;
    }

    public int getBannerCloseVisibility() {
        return bannerCloseVisibility;
    }

    public void setBannerCloseVisibility(int bannerCloseVisibility) {
        this.bannerCloseVisibility = bannerCloseVisibility;
    }

    public int getInterstitialClosePosition() {
        return interstitialClosePosition;
    }

    public void setInterstitialClosePosition(int interstitialClosePosition) {
        this.interstitialClosePosition = interstitialClosePosition;
    }


    /**
     * The defaults describe a 320x50 banner with every flag at zero, empty URLs and zero-length
     * images.
     */
    AdInfo() {
        zoneId = "";
        typeAdvert = LantanoAdType.BANNER;
        bannerSize = Constants.BannerSize.B320x50.ordinal();
        auto = 0;
        timeout = 0;
        close = 0;
        repeatTime = 0;
        imgUrlPortrait = "";
        imgUrlLandscape = "";
        videoUrl = "";
        linkUrl = "";
        pixelUrl = "";
        position = 0;
        mute = 0;
        imgPortrait = new byte[0];
        imgLandscape = new byte[0];

        bannerClosePosition = 0;
        // Starts at 1, while every other int field starts at 0.
        bannerCloseVisibility = 1;
        interstitialClosePosition = 0;

    }

    String getZoneId() {
        return zoneId;
    }

    void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    LantanoAdType getTypeAdvert() {
        return typeAdvert;
    }

    void setTypeAdvert(LantanoAdType typeAdvert) {
        this.typeAdvert = typeAdvert;
    }

    int getTimeout() {
        return timeout;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    int getClose() {
        return close;
    }

    void setClose(int close) {
        this.close = close;
    }

    int getRepeatTime() {
        return repeatTime;
    }

    void setRepeatTime(int repeatTime) {
        this.repeatTime = repeatTime;
    }

    String getImgUrlPortrait() {
        return imgUrlPortrait;
    }

    void setImgUrlPortrait(String imgUrlPortrait) {
        this.imgUrlPortrait = imgUrlPortrait;
    }

    String getImgUrlLandscape() {
        return imgUrlLandscape;
    }

    void setImgUrlLandscape(String imgUrlLandscape) {
        this.imgUrlLandscape = imgUrlLandscape;
    }

    String getVideoUrl() {
        return videoUrl;
    }

    void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    String getLinkUrl() {
        return linkUrl;
    }

    void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    String getPixelUrl() {
        return pixelUrl;
    }

    void setPixelUrl(String pixel) {
        this.pixelUrl = pixel;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getMute() {
        return mute;
    }

    void setMute(int mute) {
        this.mute = mute;
    }

    int getAuto() {
        return auto;
    }

    void setAuto(int auto) {
        this.auto = auto;
    }

    byte[] getImgPortrait() {
        return imgPortrait;
    }

    void setImgPortrait(byte[] imgPortrait) {
        this.imgPortrait = imgPortrait;
    }

    byte[] getImgLandscape() {
        return imgLandscape;
    }

    void setImgLandscape(byte[] imgLandscape) {
        this.imgLandscape = imgLandscape;
    }

    int getBannerSize() {
        return bannerSize;
    }

    void setBannerSize(int bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * Leaves out bannerSize and the three close fields, and prints each image array byte by byte,
     * so an ad with loaded images gives a very long string.
     */
    @Override
    public String toString() {
        return "AdInfo{" +
                "zoneId='" + zoneId + '\'' +
                ", typeAdvert=" + typeAdvert +
                ", auto=" + auto +
                ", timeout=" + timeout +
                ", close=" + close +
                ", repeatTime=" + repeatTime +
                ", position=" + position +
                ", imgUrlPortrait='" + imgUrlPortrait + '\'' +
                ", imgUrlLandscape='" + imgUrlLandscape + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", mute=" + mute +
                ", linkUrl='" + linkUrl + '\'' +
                ", pixelUrl='" + pixelUrl + '\'' +
                ", imgPortrait=" + Arrays.toString(imgPortrait) +
                ", imgLandscape=" + Arrays.toString(imgLandscape) +
                '}';
    }
}
