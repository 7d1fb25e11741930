package listeners;

/**
 * Share dialog choices (normal share, wall post, tweet, copy link), the tweet text and the result
 * of the share-link tasks. Implementers use several names for the same choice: each overrides the
 * names it uses, the others do nothing; the tasks' result reaches every name (onShareLinksCreated).
 */
public interface ShareListener {

    default void emailLink() {
    }

    default void share() {
    }

    default void shareNormal() {
    }

    default void onShareNormal() {
    }

    default void onNormalShare() {
    }

    default void onNormalShareSelected() {
    }

    default void onShareTextByMail() {
    }

    default void postOnWall() {
    }

    default void onPostOnWall() {
    }

    default void onPostToWall() {
    }

    default void onPostOnWallSelected() {
    }

    default void tweet() {
    }

    default void onTweet() {
    }

    default void onTweetSelected() {
    }

    default void onTweetRequested() {
    }

    default void onShareToTwitter() {
    }

    default void copyLink() {
    }

    default void copyPublicLink() {
    }

    default void onCopyPublicLink() {
    }

    default void onCopyLinkSelected() {
    }

    default void postTweet(String text) {
    }

    default void sendTweet(String text) {
    }

    default void onTweetComposed(String text) {
    }

    default void onTweetMessage(String text) {
    }

    default void onTweetTextEntered(String text) {
    }

    default void onShareTextEntered(String text) {
    }

    default void onFileNameEntered(String text) {
    }

    /** ShareEmailTask's and the login ShareLinkTask's report: the same result as onShareLinksCreated. */
    default void onShareResult(String[] links, int count, boolean hasFolders, boolean hasFiles) {
        onShareLinksCreated(links, count, hasFolders, hasFiles);
    }

    /**
     * The share-link tasks' one result, reaching the implementer under whichever of the names below
     * it overrides (each implementer overrides one; the others do nothing).
     */
    default void onShareLinksCreated(String[] links, int count, boolean hasFolders, boolean hasFiles) {
        onShareCompleted(links, count, hasFolders, hasFiles);
        onShareFinished(links, count, hasFolders, hasFiles);
        onShareLinkResult(links, count, hasFolders, hasFiles);
        onShareLinkCompleted(links, count, hasFolders, hasFiles);
        onShareTaskCompleted(links, count, hasFolders, hasFiles);
        onShareTaskCompleted2(links, count, hasFolders, hasFiles);
        onShareTaskCompleted3(links, count, hasFolders, hasFiles);
        onSyncResult(links, count, hasFolders, hasFiles);
        onLoginComplete(links, count, hasFolders, hasFiles);
    }

    default void onShareCompleted(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onShareFinished(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onShareLinkResult(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onShareLinkCompleted(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onShareTaskCompleted(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onShareTaskCompleted2(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onShareTaskCompleted3(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onSyncResult(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }

    default void onLoginComplete(String[] links, int count, boolean hasFolders, boolean hasFiles) {
    }
}
