/*
 * Lists the four states in which a download can be tracked.
 */
package talmelia.pro.library.commons;

public enum DownloadState {
    DOWNLOADING,
    NO_PHOTO,
    FINISHED,
    INITIALIZED
}
