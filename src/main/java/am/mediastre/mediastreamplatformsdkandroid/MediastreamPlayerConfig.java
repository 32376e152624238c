/*
 * Player settings; MediastreamPlayer reads only src, loading it as a URI.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamPlayerConfig {

    public String accountID;
    /** URI of the media the player loads */
    public String src;

}
