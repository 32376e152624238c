/*
 * Events a MediastreamPlayer reports; the player itself calls only onReady, onPlay, onPause,
 * onEnd, onError, onNext, onPrevious and onNewSourceAdded.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public interface MediastreamPlayerCallback {

    void onReady();

    void onPlay();

    void onPause();

    void onFullscreen();

    void offFullscreen();

    void onEnd();

    void onError(String error);

    void onNext();

    void onPrevious();

    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onAdPlay();

    void onAdPause();

    void onAdLoaded();

    void onAdResume();

    void onAdEnded();

    void onAdError();

}
