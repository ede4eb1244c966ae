package com.rensavo.wurrd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.rensavo.wurrd.interfaces.PinnedHeaderAdapter;

/**
 * A ListView that keeps a header view, laid over its top, showing the section of the first
 * visible item. Its adapter must be a PinnedHeaderAdapter; configureHeaderView is called from the
 * scroll listener.
 */
public class PinnedHeaderListView extends ListView {
    private static final int MAX_ALPHA = 255;

    private View m_headerView;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        m_headerView = view;
    }

    public void configureHeaderView(int firstVisibleItem) {
        if (m_headerView == null) return;

        PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) getAdapter();
        int state = adapter.getPinnedHeaderState(firstVisibleItem);
        if (state == PinnedHeaderAdapter.PINNED_HEADER_GONE) {
            // Invisible rather than gone: this runs during the list's layout, and a header made
            // visible from gone there would not be measured until some later layout.
            m_headerView.setVisibility(View.INVISIBLE);
            return;
        }

        int y = 0;
        int alpha = MAX_ALPHA;
        // The height is 0 until the header's first layout. The guard below keeps this from being a
        // divisor.
        int headerHeight = m_headerView.getHeight();
        // The first row is the last of its section: once its bottom is above the header's, the
        // header moves up with it and fades out.
        if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && getChildCount() > 0 && headerHeight > 0) {
            // The child count is checked first because an empty list has no child at 0.
            int bottom = getChildAt(0).getBottom();
            if (bottom < headerHeight) {
                y = bottom - headerHeight;
                // Multiplying before dividing keeps the integer fade smooth. For a 40 px header
                // with the row's bottom at 10, y = -30 and alpha = 255 * 10 / 40 = 63.
                alpha = MAX_ALPHA * bottom / headerHeight;
            }
        }
        adapter.configurePinnedHeader(m_headerView, firstVisibleItem, alpha);
        m_headerView.setTranslationY(y);
        m_headerView.setVisibility(View.VISIBLE);
    }
}
