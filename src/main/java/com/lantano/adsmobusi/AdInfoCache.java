/*
 * Keeps one shared AdInfo slot in an eagerly created singleton; the slot starts null and each set
 * replaces the previous value.
 */
package com.lantano.adsmobusi;

class AdInfoCache {
    private final static AdInfoCache instance = new AdInfoCache();
    private AdInfo adInfoCache;

    // Private constructor prevents instantiation from other classes
    private AdInfoCache() {
        adInfoCache = null;
    }

    static AdInfoCache getInstance() {
        return instance;
    }

    AdInfo getAdInfoCache() {
        return adInfoCache;
    }

    public void setAdInfoCache(AdInfo adInfo) {
        this.adInfoCache = adInfo;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Always throws, so clone cannot produce a second instance.
        throw new CloneNotSupportedException();
    }
}
