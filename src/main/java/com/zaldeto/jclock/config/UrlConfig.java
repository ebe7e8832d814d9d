/*
 * Holds endpoint strings, each built once when the class loads from a base address. Strings with
 * %s are templates that callers fill with String.format. AuthorRunAdapter, for example, fills
 * cancelAuth with a spot id and then a grant id. Strings ending in "/" are prefixes that still
 * need a path segment appended.
 */
package com.zaldeto.jclock.config;

/**
 * Base URLs and endpoints. Only login is built from paths, so changing paths moves login alone.
 * Both bases are read from the system property "jclock.server" when it is set.
 */
public class UrlConfig {
    /**
     * System.getProperty is read once during class initialization, so setting the property after
     * that does not change any URL here.
     */
    public static final String path = System.getProperty("jclock.server", "https://api.lockservice.example");
    public static final String paths = System.getProperty("jclock.server", "https://api.lockservice.example");
    public static final String advertUrl = path+"/api/public/advert";
    public static final String updateUrl = path+"/api/public/android/version";
    /**
     * Ends in "/", so callers must append the remaining segment.
     */
    public static final String setDevicesInfo=path+"/devices/profiles/0/carport/";
    public static final String getMyFeedback= path+"/api/myfeedback";
    public static final String login = paths+"/auth/mobile/login";
    public static final String logout = path+"/api/mobile/logout";
    public static final String getDevices=path+"/devices/profiles/0/app";
    public static final String unbindLock = path+"/devices/unbind/";
    public static final String verificationCode = path+"/api/public/sms";
    public static final String grantLock = path+"/devices/grant/profiles/0/carport/";
    /**
     * Has one %s, filled with the spot id.
     */
    public static final String grantList = path+"/devices/grant/profiles/0/carport/%s/app";
    public static final String sendFeedback= path+"/api/feedback";
    public static final String bind = path+"/devices/bind/";
    /**
     * controlUp and controlDown each take one %s, placed before the final up or down segment.
     */
    public static final String controlUp = path+"/devices/lock/%s/up";
    public static final String controlDown = path+"/devices/lock/%s/down";
    /**
     * Takes two %s in order: spot id, then grant id.
     */
    public static final String cancelAuth = path+"/devices/grant/profiles/0/carport/%s/grant/%s";
    public static final String expired = path+"/devices/grant/profiles/0/carport/%s/expired";
    public static final String getFeedbackById=path+"/api/feedback/";
    public static final String getMyMsg=path+"/api/mymsg";





}
