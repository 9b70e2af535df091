/*
 * Names each sharing service by the lowercase string that doSharing passes to the
 * network-availability check and the stream-sharing record. The is* helpers compare a string
 * against one of these names.
 */
package com.obnetra.android.database.dao;

public enum SharingType {
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    YOUTUBE("youtube"),
    SMS("sms"),
    EMAIL("email");

    private String name;
    private SharingType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Comparing from the constant's side returns false for a null name instead of throwing.
     */
    public static boolean isFacebook(String name) {
        return FACEBOOK.getName().equals(name);
    }

    public static boolean isYoutube(String name) {
        return YOUTUBE.getName().equals(name);
    }

    public static boolean isTwitter(String name) {
        return TWITTER.getName().equals(name);
    }

    public static boolean isSms(String name){
        return SMS.getName().equals(name);
    }

    public static boolean isEmail(String name){
        return EMAIL.getName().equals(name);
    }

}
