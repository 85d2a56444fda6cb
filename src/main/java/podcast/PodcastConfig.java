/*
 * One process-wide switch, read and written without synchronization.
 */
package podcast;

/**
 * Podcast display settings. When showInMenu is set, podcasts open from the menu page rather than
 * from the podcast tab.
 */
public class PodcastConfig {

	public static boolean showInMenu = false;
}
