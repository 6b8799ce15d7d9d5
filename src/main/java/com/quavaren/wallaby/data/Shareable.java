package com.quavaren.wallaby.data;

/**
 * Content that can be shared from the app.
 */
public interface Shareable {
    /**
     * Whether the content has a link that can be opened in a browser.
     */
    boolean isBrowsable();

    String getLink();

    /**
     * A message short enough for a post with a length limit.
     */
    String getShortMessage();

    String getFullMessage();

    String getSubject();
}
