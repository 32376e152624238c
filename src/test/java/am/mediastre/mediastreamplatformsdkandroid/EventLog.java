/*
 * Test callback that records event names in arrival order, so a test can compare a whole sequence
 * with one list. Fullscreen, local-source and ad events record nothing, and an error keeps only
 * its name, not its message.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.ArrayList;
import java.util.List;

/** A player callback that records the names of the events it gets. */
class EventLog implements MediastreamPlayerCallback {

    /**
     * Filled on the thread that delivers player events; tests read it only after running the
     * looper.
     */
    final List<String> events = new ArrayList<>();

    @Override public void onReady() { events.add("ready"); }
    @Override public void onPlay() { events.add("play"); }
    @Override public void onPause() { events.add("pause"); }
    @Override public void onFullscreen() { }
    @Override public void offFullscreen() { }
    @Override public void onEnd() { events.add("end"); }
    @Override public void onError(String error) { events.add("error"); }
    @Override public void onNext() { events.add("next"); }
    @Override public void onPrevious() { events.add("previous"); }
    @Override public void onNewSourceAdded() { events.add("new source"); }
    @Override public void onLocalSourceAdded() { }
    @Override public void onAdPlay() { }
    @Override public void onAdPause() { }
    @Override public void onAdLoaded() { }
    @Override public void onAdResume() { }
    @Override public void onAdEnded() { }
    @Override public void onAdError() { }

}
