package com.rensavo.wurrd.widget;

import android.content.Context;
import android.widget.SectionIndexer;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.persistence.Thread;

import java.util.List;

public class VisitorListSectionIndexer implements SectionIndexer
{
    private final List<Thread> m_chatThreads;
    private String[] m_headerTextArray;
    private Integer[] m_headerPosMap;

    public VisitorListSectionIndexer(final Context appContext,
                                     final List<Thread> chatThreads)
    {
        // Null is rejected here, so the later null checks never take effect.
        if (chatThreads == null) throw new RuntimeException("Passing null to visitor list section indexer");

        m_chatThreads = chatThreads;
        m_headerPosMap = new Integer[2];
        m_headerTextArray = new String[2];
        m_headerTextArray[0] = appContext.getResources().getString(R.string.header_text_active);
        m_headerTextArray[1] = appContext.getResources().getString(R.string.header_text_closed);

        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int section)
    {
        int returnPos = 0;

        // Return first position for the first section or when there are no chat threads
        if (m_chatThreads != null && section > 0) {
            // Guard against array bounds
            if (section >= m_headerTextArray.length) {
                section = m_headerTextArray.length - 1;
            }
            // This can return -1 when there are no closed or left threads.
            returnPos = m_headerPosMap[section];
        }

        return returnPos;
    }

    @Override
    public int getSectionForPosition(final int position)
    {
        // position must be a valid index into the thread list. A closed or left thread maps to header 1,
        // any other to header 0.
        return (m_chatThreads != null && m_chatThreads.get(position).isClosedOrLeft()) ? 1 : 0;
    }

    @Override
    public Object[] getSections()
    {
        return m_headerTextArray;
    }

    /**
     * Assumes the list holds all active threads before all closed or left ones. It records the
     * first index of each group, and -1 where a group is empty. For example, active, active,
     * closed gives [0, 2].
     */
    public void notifyDataSetChanged()
    {
        int p;
        for (p = 0; p < m_headerPosMap.length; p++) {
            m_headerPosMap[p] = -1;
        }

        if (m_chatThreads == null) return;

        int section = 0;
        for (p = 0; p < m_chatThreads.size(); p++) {
            // Find position where the closed/left threads start
            if (section == 0) {
                // Check for first element in closed/left position. Then set default for first list header position.
                if (m_chatThreads.get(p).isClosedOrLeft()) {
                    // The list starts with a closed thread, so slot 0 keeps -1 and the scan stops.
                    m_headerPosMap[section + 1] = p; // No active threads
                    section++;
                    break;
                }
                else {
                    m_headerPosMap[section] = p;
                    section++;
                }
            } else if (section == 1) {
                if (m_chatThreads.get(p).isClosedOrLeft()) {
                    m_headerPosMap[section] = p;
                    section++;
                    break;
                }
            }
        }
    }
}
