/*
 * Maps each service endpoint to a stage or production address. Every public getter calls
 * Status.isStage() at the moment it is called and returns the matching private constant. Changing
 * that flag therefore changes every later result, and nothing here holds state.
 */
package com.obnetra.android.utilities;

import com.obnetra.android.Status;

public class Hosts
{
    private static final String FEED_URL_STAGE = "http://stage.vidshare.example/embedded/";

    private static final String FEED_URL_PROD  = "http://vidshare.example/embedded/";

    /**
     * Unlike the other address constants, both conversation values carry no scheme, so
     * conversation() returns only a host and path.
     */
    private static final String CONVERSATION_STAGE = "stage.vidshare.example/conversation/";

    private static final String CONVERSATION_PROD = "vidshare.example/conversation/";

    private static final String API2_STAGE = "http://stage.vidshare.example/api2/";

    private static final String API2_STAGE_SECURE = "https://stage.vidshare.example/api2/";

    private static final String API2_PROD = "http://vidshare.example/api2/";

    private static final String API2_PROD_SECURE = "https://vidshare.example/api2/";

    /**
     * Both values are bare host names, with no scheme, path or trailing slash.
     */
    private static final String EDGE_STAGE = "edge2.stage.vidshare.example";

    private static final String EDGE_PROD = "edge.vidshare.example";

    /**
     * These are the same strings as FEED_URL_STAGE and FEED_URL_PROD, so premiumUrl() and
     * feedUrl() return equal values in both environments.
     */
    private static final String PREMIUM_URL_STAGE = "http://stage.vidshare.example/embedded/";

    private static final String PREMIUM_URL_PROD = "http://vidshare.example/embedded/";

    /**
     * These are the https counterparts of the embedded feed addresses, and httpsUrl() returns
     * them.
     */
    private static final String HTTPS_URL_STAGE = "https://stage.vidshare.example/embedded/";

    private static final String HTTPS_URL_PROD  = "https://vidshare.example/embedded/";

    private static final String PROFILE_STAGE = "http://stage.vidshare.example/m/u/";

    private static final String PROFILE_PROD = "http://vidshare.example/m/u/";

    /**
     * Only this constant carries a query string, so the production engine address already ends in
     * a parameter while the stage one ends at the path.
     */
    private static final String ENGINE_PROD = "http://engine.vidshare.example/api/jsonrpc/?apikey=YOUR_API_KEY";

    private static final String ENGINE_STAGE = "http://engine.stage.vidshare.example/api/jsonrpc/";

    private static final String IMG_STAGE = "http://stage.vidshareimg.example/media.thumbnails.128/";

    private static final String IMG_PROD = "http://vidshareimg.example/media.thumbnails.128/";

    private static final String VOD_STAGE = "http://media.stage.vidshare.example/vod/";

    private static final String VOD_PROD = "http://media.vidshare.example/vod/";

    /**
     * The stage value is chosen only when Status.isStage() returns true; any other result yields
     * the production value, and the same holds for every getter below.
     */
    public static String conversation()
    {
        if (Status.isStage())
            return CONVERSATION_STAGE;
        return CONVERSATION_PROD;
    }

    public static String api2()
    {
        if (Status.isStage())
            return API2_STAGE;
        return API2_PROD;
    }

    public static String api2Secure()
    {
        if (Status.isStage())
            return API2_STAGE_SECURE;
        return API2_PROD_SECURE;
    }

    public static String edge()
    {
        if (Status.isStage())
            return EDGE_STAGE;
        return EDGE_PROD;
    }

    public static String qikEngine()
    {
        if (Status.isStage())
            return ENGINE_STAGE;
        return ENGINE_PROD;
    }

    public static String img()
    {
        if (Status.isStage())
            return IMG_STAGE;
        return IMG_PROD;
    }

    public static String profile()
    {
        if (Status.isStage())
            return PROFILE_STAGE;
        return PROFILE_PROD;
    }

    public static String vod()
    {
        if (Status.isStage())
            return VOD_STAGE;
        return VOD_PROD;
    }

    public static String feedUrl()
    {
        if (Status.isStage())
            return FEED_URL_STAGE;
        return FEED_URL_PROD;
    }

    public static String httpsUrl()
    {
        if (Status.isStage())
            return HTTPS_URL_STAGE;
        return HTTPS_URL_PROD;
    }

    public static String premiumUrl()
    {
        if (Status.isStage())
            return PREMIUM_URL_STAGE;
        return PREMIUM_URL_PROD;
    }

}
