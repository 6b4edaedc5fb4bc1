/*
 * Six outcomes, from a payload that is no live update to one displayed.
 */
package ai.openpush.android.liveupdates;

/** Outcome of {@link OpenPushLiveUpdates#handle}. */
public enum OpenPushLiveUpdateResult {
    NOT_LIVE_UPDATE,
    INVALID,
    STALE,
    DISMISSED,
    ENDED,
    DISPLAYED,
}
