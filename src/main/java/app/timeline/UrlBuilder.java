package app.timeline;

/**
 * Builds the addresses of the videos that this app's own notifications point to.
 */
public class UrlBuilder {

    /**
     * The address of the YouTube thumbnail picture of a video id.
     */
    public static String getThumbnailUrl(String videoId) {
        return "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
    }
}
