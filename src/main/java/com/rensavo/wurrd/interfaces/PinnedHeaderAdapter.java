package com.rensavo.wurrd.interfaces;

import android.view.View;

/**
 * Lets a list adapter drive a header pinned to the top of the list, usually a section title for
 * the first visible item.
 */
public interface PinnedHeaderAdapter {

    /**
     * The pinned header is not shown.
     */
    int PINNED_HEADER_GONE = 0;

    /**
     * The pinned header is shown.
     */
    int PINNED_HEADER_VISIBLE = 1;

    /**
     * The pinned header is shown and being pushed up by the next one.
     */
    int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * Computes the desired state of the pinned header for the given position
     * of the first visible list item. Allowed return values are
     * {@link #PINNED_HEADER_GONE}, {@link #PINNED_HEADER_PUSHED_UP} or
     * {@link #PINNED_HEADER_VISIBLE}.
     */
    int getPinnedHeaderState(int position);

    /**
     * Configures the pinned header view to match the first visible list item.
     *
     * @param header pinned header view.
     * @param position position of the first visible list item.
     * @param alpha fading of the header view.
     */
    void configurePinnedHeader(View header, int position, int alpha);
}
