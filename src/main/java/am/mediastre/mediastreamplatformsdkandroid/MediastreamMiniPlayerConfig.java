/*
 * Holds what the mini player notification shows: song texts, image URIs, and whether previous and
 * next are enabled.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamMiniPlayerConfig {

    public String songName;
    public String albumName;
    public String description;
    public String imageUrl;
    public String imageIconUrl;
    public boolean setStateNext;
    public boolean setStatePrev;

}
