/*
 * A plain mutable holder for the optional fields of a push notification, used both to build one
 * and to read one back. Every field is a reference or boxed type that stays null until its setter
 * runs, so null means the field was not given. The getters and setters only read and write their
 * own field, with no checks or conversion. Field names carry an iOS or android prefix, and the
 * rest apply to both.
 */
package jp.obtarel.sakasho.api;

/**
 * The content of a push notification: what is sent, and what a received one carried. Extras are
 * JSON object text.
 */
public class SakashoPushNotificationPayload {
    private String message;
    /**
     * Integer rather than int, so an unset time to live stays null and is not mistaken for 0.
     */
    private Integer timeToLive;
    private String iOSCategory;
    /**
     * Boxed for the same reason: null means no badge number was set, which differs from an
     * explicit 0.
     */
    private Integer iOSBadgeNumber;
    private String iOSSoundPath;
    private String androidMessageTitle;
    private String androidCollapseKey;
    private String androidLargeIconName;
    private String androidLargeIconUrl;
    private String androidSmallIconName;
    /**
     * Kept as text; this class never parses it or checks that it is JSON.
     */
    private String extras;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(Integer timeToLive) {
        this.timeToLive = timeToLive;
    }

    public String getIOSCategory() {
        return iOSCategory;
    }

    public void setIOSCategory(String iOSCategory) {
        this.iOSCategory = iOSCategory;
    }

    public Integer getIOSBadgeNumber() {
        return iOSBadgeNumber;
    }

    public void setIOSBadgeNumber(Integer iOSBadgeNumber) {
        this.iOSBadgeNumber = iOSBadgeNumber;
    }

    public String getIOSSoundPath() {
        return iOSSoundPath;
    }

    public void setIOSSoundPath(String iOSSoundPath) {
        this.iOSSoundPath = iOSSoundPath;
    }

    public String getAndroidMessageTitle() {
        return androidMessageTitle;
    }

    public void setAndroidMessageTitle(String androidMessageTitle) {
        this.androidMessageTitle = androidMessageTitle;
    }

    public String getAndroidCollapseKey() {
        return androidCollapseKey;
    }

    public void setAndroidCollapseKey(String androidCollapseKey) {
        this.androidCollapseKey = androidCollapseKey;
    }

    public String getAndroidLargeIconName() {
        return androidLargeIconName;
    }

    public void setAndroidLargeIconName(String androidLargeIconName) {
        this.androidLargeIconName = androidLargeIconName;
    }

    public String getAndroidLargeIconUrl() {
        return androidLargeIconUrl;
    }

    public void setAndroidLargeIconUrl(String androidLargeIconUrl) {
        this.androidLargeIconUrl = androidLargeIconUrl;
    }

    public String getAndroidSmallIconName() {
        return androidSmallIconName;
    }

    public void setAndroidSmallIconName(String androidSmallIconName) {
        this.androidSmallIconName = androidSmallIconName;
    }

    public String getExtras() {
        return extras;
    }

    /**
     * Stores the string exactly as given; invalid JSON is accepted here.
     */
    public void setExtras(String extras) {
        this.extras = extras;
    }
}
