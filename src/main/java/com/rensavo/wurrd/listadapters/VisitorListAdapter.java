/*
 * Renders a list of chat threads as rows showing the visitor name, last message and server logo,
 * with section headers, text styling for unread or closed threads, and a highlight for selected
 * positions. All section lookups go to a VisitorListSectionIndexer built over the same thread list
 * the adapter shows. A PinnedHeaderListView, told of each scroll through onScroll, asks this
 * adapter for the pinned header's state and then has it style the header. Every data or selection
 * change goes through notifyDataSetChanged, which rebuilds the sections before rows are redrawn.
 */
package com.rensavo.wurrd.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.interfaces.PinnedHeaderAdapter;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.NetworkingUtil;
import com.rensavo.wurrd.widget.PinnedHeaderListView;
import com.rensavo.wurrd.widget.VisitorListSectionIndexer;

import java.util.List;

public class VisitorListAdapter extends ArrayAdapter<Thread>
        implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderAdapter {
    /**
     * Same list object handed to the ArrayAdapter and to the section indexer, so getView, getCount
     * and the sections all read one list; changes to it need notifyDataSetChanged to keep the
     * sections in step.
     */
    private List<Thread> m_threads;
    private VisitorListSectionIndexer m_sectionIndexer;
    private Context m_context;
    /**
     * Keyed by list position, not by thread; a position that was never stored reads as false,
     * meaning not selected.
     */
    private SparseBooleanArray m_selectionMap;

    /**
     * Kept in each row's tag so a recycled row reuses its looked-up child views instead of calling
     * findViewById again.
     */
    private class VisitorViewHolder {
        TextView visitorNameView;
        TextView lastMessageView;
        NetworkImageView serverLogoView;
        TextView headerView;
        View dividerView;
    }

    public VisitorListAdapter(Context context, int resource,
                              int textViewResourceId, List<Thread> threads) {
        super(context, resource, textViewResourceId, threads);
        m_threads = threads;
        m_context = context;

        // Built once here; it is refreshed only through the notifyDataSetChanged override below.
        m_sectionIndexer = new VisitorListSectionIndexer(m_context, m_threads);
        m_selectionMap = new SparseBooleanArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View myView = convertView;
        VisitorViewHolder viewHolder;

        // A row is inflated and its holder filled only when there is no recycled view to reuse;
        // otherwise the holder comes back from the tag.
        if (myView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myView = inflater.inflate(R.layout.list_item_visitor, null);
            viewHolder = new VisitorViewHolder();
            if(viewHolder != null) {
                viewHolder.visitorNameView = (TextView)myView.findViewById(R.id.visitor_name);
                viewHolder.lastMessageView = (TextView)myView.findViewById(R.id.last_message);
                viewHolder.serverLogoView = (NetworkImageView)myView.findViewById(R.id.server_logo);
                viewHolder.headerView = (TextView)myView.findViewById(R.id.header_text);
                viewHolder.dividerView = myView.findViewById(R.id.list_divider);
                myView.setTag(viewHolder);
            }
        } else {
            viewHolder = (VisitorViewHolder)myView.getTag();
        }

        Thread threadItem = m_threads.get(position);
        if(threadItem != null) {
            Server server = threadItem.getOperator().getServer();

            viewHolder.visitorNameView.setText(threadItem.getUserName());
            // Text is cleared when there is no last revision so a recycled row does not keep the
            // previous thread's message.
            if(threadItem.getLastMessageRevision() !=  null)
                viewHolder.lastMessageView.setText(threadItem.getLastMessage().getMessage());
            else
                viewHolder.lastMessageView.setText("");

            // With no URL, null or empty, the view shows its default image, so a recycled row drops
            // the logo of the server it showed before.
            NetworkingUtil.getInstance(m_context).showImage(viewHolder.serverLogoView, server.getLogoURL());
        }

        // Reset to defaults because view is recycled
        viewHolder.visitorNameView.setTypeface(null, Typeface.NORMAL);
        viewHolder.lastMessageView.setTypeface(null, Typeface.NORMAL);

        if(threadItem.getHasUnreadMessage()) {
            viewHolder.visitorNameView.setTypeface(null, Typeface.BOLD);
        }

        // Runs after the bold step, and setTypeface with a style replaces the earlier style, so a
        // closed thread with unread messages shows italic, not bold.
        if(threadItem.isClosedOrLeft()) {
            viewHolder.visitorNameView.setTypeface(null, Typeface.ITALIC);
            viewHolder.lastMessageView.setTypeface(null, Typeface.ITALIC);
        }

        bindSectionHeader(viewHolder, position);

        // Both branches set a color so a recycled row loses a highlight left from another
        // position.
        if(m_selectionMap.get(position))
            myView.setBackgroundColor(m_context.getResources().getColor(android.R.color.holo_blue_light));
        else
            myView.setBackgroundColor(Color.TRANSPARENT);

        return myView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The indexer is refreshed before the parent notifies observers, so rows redrawn by that
        // notice see the new sections.
        m_sectionIndexer.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Only a PinnedHeaderListView gets header updates; scrolling any other list does nothing
        // here.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override public Object[] getSections() {
        // With no indexer, a single blank section is reported so callers still get a non-empty
        // array.
        return m_sectionIndexer != null ? m_sectionIndexer.getSections() : new String[] { " " };
    }

    @Override public int getPositionForSection(int sectionIndex) {
        return m_sectionIndexer != null ? m_sectionIndexer.getPositionForSection(sectionIndex) : -1;
    }

    @Override public int getSectionForPosition(int position) {
        return m_sectionIndexer != null ? m_sectionIndexer.getSectionForPosition(position) : -1;
    }

    /**
     * Computes the desired state of the pinned header for the given
     * position of the first visible list item: 0 when the header is gone,
     * 1 when it is visible and 2 when it is pushed up.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        if (m_sectionIndexer == null || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }

        if (position < 0) {
            return PINNED_HEADER_GONE;
        }

        // The header should get pushed up if the top item shown
        // is the last item in a section for a particular letter.
        int section = getSectionForPosition(position);
        // Example: section 0 spans positions 0 to 3 and section 1 starts at 4; with position 3 on
        // top, nextSectionPosition is 4, so the header is pushed up, while position 2 gives
        // visible. A -1 from the indexer for the next section keeps the header visible.
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }

        return PINNED_HEADER_VISIBLE;
    }

    /**
     * Configures the pinned headers to match the visible list items.
     */
    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        TextView header = (TextView) v;
        int section = getSectionForPosition(position);
        // The title comes from the section that holds the first visible position, the same lookup
        // used for the row headers.
        String title = (String) getSections()[section];
        int pinnedHeaderBackgroundColor = m_context.getResources().getColor(R.color.pinned_header_background);
        int pinnedHeaderTextColor = m_context.getResources().getColor(R.color.pinned_header_text);
        header.setText(title);
        // 255 means fully opaque; any lower alpha is applied to both colors while keeping their
        // red, green and blue, so 128 draws both at about half opacity.
        if (alpha == 255) {
            // Opaque: use the default background, and the primary text color
            header.setBackgroundColor(pinnedHeaderBackgroundColor);
            header.setTextColor(pinnedHeaderTextColor);
        } else {
            // Faded: use translucent background and text colors
            header.setBackgroundColor(Color.argb(alpha,
                    Color.red(pinnedHeaderBackgroundColor),
                    Color.green(pinnedHeaderBackgroundColor),
                    Color.blue(pinnedHeaderBackgroundColor)));
            header.setTextColor(Color.argb(alpha,
                    Color.red(pinnedHeaderTextColor),
                    Color.green(pinnedHeaderTextColor),
                    Color.blue(pinnedHeaderTextColor)));
        }
    }

    /**
     * Binds the section header for the given entry to the header view.
     */
    private void bindSectionHeader(VisitorViewHolder viewHolder, int position) {
        int section = getSectionForPosition(position);
        // The header shows only on the first row of its section; example: if section 1 starts at
        // 4, row 4 shows the title and row 5 hides it.
        if (getPositionForSection(section) == position) {
            String title = (String) m_sectionIndexer.getSections()[section];
            viewHolder.headerView.setText(title);
            viewHolder.headerView.setVisibility(View.VISIBLE);
            viewHolder.dividerView.setVisibility(View.GONE);
        } else {
            viewHolder.headerView.setVisibility(View.GONE);
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        }

        // Hide the divider for the last item in a section.
        if (getPositionForSection(section + 1) - 1 == position) {
            viewHolder.dividerView.setVisibility(View.GONE);
        } else {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores false as well as true; each call redraws the list and rebuilds the sections through
     * notifyDataSetChanged.
     */
    public void setNewSelection(int position, boolean value) {
        m_selectionMap.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * Removes the key, so the position then reads as not selected, same as a stored false.
     */
    public void removeSelection(int position) {
        m_selectionMap.delete(position);
        notifyDataSetChanged();
    }

    /**
     * Drops every selection at once and redraws, so no row stays highlighted.
     */
    public void clearSelection() {
        m_selectionMap.clear();
        notifyDataSetChanged();
    }
}
