/*
 * Holds one static boolean, shared by every class of the package.
 */
package app.adapters;

/**
 * Holder of the shared flag PodcastEpisodeAdapter resets; nothing reads it.
 */
class PlaybackState2 {
    static boolean active;
}
