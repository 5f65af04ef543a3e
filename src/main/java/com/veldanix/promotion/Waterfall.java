/*
 * Holds an ordered list of ad entries under a waterfall id and keeps each ad's display count in
 * the app's "<package>.promotion" SharedPreferences under keys of the form
 * "<waterfallId>-<adId>-displayCount". The id is part of every key, so setId must be called before
 * synchronizeWithPreferences or increaseDisplayCount, or the entries land under "default".
 * synchronizeWithPreferences loads the stored counts into the ads and also writes each ad's id,
 * package and display limit. increaseDisplayCount then bumps one ad's count in memory and on disk.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

public class Waterfall {
    private String id;
    /**
     * Keeps insertion order and accepts duplicates, since addAd appends without checks; getApps
     * hands out this same Vector, so changes made by callers alter the waterfall itself.
     */
    private Vector<AdData> adsData;

    public Waterfall() {
        adsData = new Vector<>();
        id = "default";
    }


    public void addAd(AdData ad) {
        adsData.add(ad);
    }

    public Vector<AdData> getApps(){
        return adsData;
    }


    public String getId() {
        return id;
    }

    /**
     * Non-static inner class, so every instance needs an enclosing Waterfall and is created as
     * waterfall.new AdData(...).
     */
    public class AdData {
        private String repeat;
        private String id;
        /**
         * In-memory copy of the persisted count; it is zero until synchronizeWithPreferences reads
         * the stored value.
         */
        private int displayCount;
        private String adName;
        private String appBundle;
        private String imageUrl;
        private String videoUrl;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;
        private int videoHeight;
        private int videoWidth;
        private int displayLimit;
        private String waterfallName;
        private String cacheImage;
        private int order;

        public AdData() {

        }

        /**
         * Sets only the media and identity fields; displayCount, displayLimit and order stay 0,
         * and repeat, waterfallName and cacheImage stay null.
         */
        public AdData(String id, String adName, String appBundle, String imageUrl, String videoUrl, String headerImageUrl, String logoImageUrl, String playImageUrl, int videoWidth, int videoHeight) {
            this.id = id;
            this.adName = adName;
            this.appBundle = appBundle;
            this.imageUrl = imageUrl;
            this.videoUrl = videoUrl;
            this.headerImageUrl = headerImageUrl;
            this.logoImageUrl = logoImageUrl;
            this.playImageUrl = playImageUrl;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
        }

        public String getAdName() {
            return adName;
        }

        public String getAppBundle() {
            return appBundle;
        }

        public String getCacheImage() {
            return cacheImage;
        }

        public int getDisplayCount() {
            return displayCount;
        }

        public int getDisplayLimit() {
            return displayLimit;
        }

        public String getHeaderImageUrl() {
            return headerImageUrl;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLogoImageUrl() {
            return logoImageUrl;
        }

        /**
         * Reads the same adName field as getAdName.
         */
        public String getName() {
            return adName;
        }

        public int getOrder() {
            return order;
        }

        public String getPlayImageUrl() {
            return playImageUrl;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public String getWaterfallName() {
            return waterfallName;
        }

        /**
         * Only a null check, so an empty video URL still counts as having a video.
         */
        public boolean hasVideo(){
            return videoUrl != null;
        }

        public void setCacheImage(String cacheImage) {
            this.cacheImage = cacheImage;
        }

        public void setDisplayCount(int displayCount) {
            this.displayCount = displayCount;
        }

        public void setDisplayLimit(int displayLimit) {
            this.displayLimit = displayLimit;
        }

        public void setHeaderImageUrl(String headerImageUrl) {
            this.headerImageUrl = headerImageUrl;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setLogoImageUrl(String logoImageUrl) {
            this.logoImageUrl = logoImageUrl;
        }

        public void setName(String adName) {
            this.adName = adName;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        /**
         * Writes appBundle, the value getAppBundle returns and synchronizeWithPreferences stores
         * under "-package".
         */
        public void setPackageName(String appBundle) {
            this.appBundle = appBundle;
        }

        public void setPlayImageUrl(String playImageUrl) {
            this.playImageUrl = playImageUrl;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public void setWaterfallName(String waterfallName) {
            this.waterfallName = waterfallName;
        }
    }

    /**
     * Increments first and then persists the new value, so memory and disk agree after the call;
     * for example, with waterfall id "default", ad id "7" and count 2, the key
     * "default-7-displayCount" becomes 3.
     */
    public void increaseDisplayCount(Activity a, AdData app) {
        SharedPreferences prefs = a.getSharedPreferences(a.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        app.setDisplayCount(app.getDisplayCount() + 1);
        SharedPreferences.Editor editor = prefs.edit();
        // A null ad id is concatenated as the text "null", so all ads without an id share one
        // counter key.
        editor.putInt(id + "-" + app.getId() + "-displayCount", app.getDisplayCount());
        editor.commit();
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reads counts through prefs while writes go through the editor, so the values read are the
     * ones on disk before this call; all writes are applied by the single commit after the loop.
     */
    public void synchronizeWithPreferences(Activity a) {
        SharedPreferences prefs = a.getSharedPreferences(a.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (AdData ad : adsData) {
            // Missing key gives 0, so a new ad or a renamed waterfall id starts counting from
            // zero.
            ad.setDisplayCount(prefs.getInt(id + "-" + ad.getId() + "-displayCount", 0));


            editor.putString(id + "-" + ad.getId() + "-id", ad.getId());
            editor.putString(id + "-" + ad.getId() + "-package", ad.getAppBundle());
            editor.putInt(id + "-" + ad.getId() + "-displayLimit", ad.getDisplayLimit());
        }

        editor.commit();
    }


}
