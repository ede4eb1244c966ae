/*
 * Renders chat messages as bubbles. Agent messages sit on the right with a start margin, user
 * messages sit in a left bubble, and every other type is shown as plain italic text on the left.
 * The constructor resolves the colors, the margin and the current operator's SID once, and getView
 * reuses them for every row. Rows are recycled, so each bind first resets the text, typeface and
 * color, then applies the styling for the message's type.
 */
package com.rensavo.wurrd.listadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.interfaces.MessageBubbleContent;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DeviceUtil;

import java.text.DateFormat;
import java.util.List;

public class MessageListAdapter extends ArrayAdapter<MessageBubbleContent> {

    private Context m_context;
    private ChatProvider m_chatProvider;
    /**
     * The same list that is handed to ArrayAdapter; getView reads it by position.
     */
    private List<MessageBubbleContent> m_messageList;
    private int m_messageColorDefault;
    private int m_adminMessageColor;
    private int m_otherOperatorMessageColor;
    private int m_marginPixels;
    /**
     * Read once at construction; getView compares each agent message's SID against it.
     */
    private long m_currentOperatorSID;

    private class ChatMessageViewHolder {
        TextView tvMessage;
        TextView tvTimestamp;
        View layout;
    }

    public MessageListAdapter(Context context, int textViewResourceId,
                              List<MessageBubbleContent> messages, ChatProvider chatProvider) {
        super(context, textViewResourceId, messages);
        m_context = context;
        m_messageList = messages;
        m_chatProvider = chatProvider;
        // The chat provider and its operator must be non-null here.
        m_currentOperatorSID = m_chatProvider.getOperator().getOperatorSID();

        m_messageColorDefault = ContextCompat.getColor(m_context, R.color.messageColor);
        m_adminMessageColor = ContextCompat.getColor(m_context, R.color.adminMessageColor);
        m_otherOperatorMessageColor = ContextCompat.getColor(m_context, R.color.otherOperatorMessageColor);

        // The 40dp margin is converted to pixels once and reused on every row.
        m_marginPixels = (int) DeviceUtil.getInstance(context).pxFromDp(40);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View myView = convertView;

        ChatMessageViewHolder viewHolder;
        if (myView == null) {
            LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, so the ListView supplies its outer layout
            // params.
            myView = vi.inflate(R.layout.list_item_chat_bubble, null);

            viewHolder = new ChatMessageViewHolder();
            if (viewHolder != null) {
                viewHolder.tvMessage = (TextView) myView.findViewById(R.id.message);
                viewHolder.tvTimestamp = (TextView) myView.findViewById(R.id.msg_timestamp);
                viewHolder.layout = myView.findViewById(R.id.msg_layout);
                myView.setTag(viewHolder);
            }

        } else {
            viewHolder = (ChatMessageViewHolder) myView.getTag();
        }

        MessageBubbleContent message = m_messageList.get(position);

        if (message != null) {

            // Short date plus short time in the default locale, built on every call.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

            // Shows the creation time, not the posted time; getTimeCreated() must be non-null.
            viewHolder.tvTimestamp.setText(df.format(message.getTimeCreated().getTime()));

            viewHolder.tvMessage.setText(message.getMessage());
            // These defaults undo the italic or colored styling that a recycled row may still
            // carry from an earlier message.
            viewHolder.tvMessage.setTypeface(null, Typeface.NORMAL);
            viewHolder.tvTimestamp.setTypeface(null, Typeface.NORMAL);
            viewHolder.tvMessage.setTextColor(m_messageColorDefault);

            if (message.getType() == Constants.CHAT_MESSAGE_TYPE_AGENT) {

                // Position it on the right; messages of other operators, and those with no
                // operator SID, also show the author.
                //
                if (!Long.valueOf(m_currentOperatorSID).equals(message.getOperatorSID())) {
                    viewHolder.tvMessage.setTextColor(m_otherOperatorMessageColor);
                    viewHolder.tvMessage.setTypeface(null, Typeface.ITALIC);
                    viewHolder.tvMessage.setText(message.getMessage() + " - " + message.getAuthorName());
                }

                viewHolder.layout.setBackgroundResource(R.drawable.right_bubble_grey);
                // New params are built on every bind, so an ALIGN_PARENT_LEFT rule left over from
                // an earlier message cannot stay on the row.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The start-side margin keeps a 40dp gap from the opposite edge and follows
                // right-to-left layouts.
                MarginLayoutParamsCompat.setMarginStart(params, m_marginPixels);
                viewHolder.layout.setLayoutParams(params);

                // The null check comes first because comparing a null Integer with an int would
                // unbox it and throw.
                if (message.getState() != null && (message.getState() == Constants.MESSAGE_STATE_PENDING)) {
                    viewHolder.tvMessage.setTypeface(null, Typeface.ITALIC);
                    viewHolder.tvTimestamp.setTypeface(null, Typeface.ITALIC);
                    // The dots stand in for the timestamp until the message is no longer pending.
                    viewHolder.tvTimestamp.setText("......");
                }
            } else {

                // Position it on the left.
                //
                if (message.getType() == Constants.CHAT_MESSAGE_TYPE_USER) {
                    viewHolder.layout.setBackgroundResource(R.drawable.left_bubble);
                } else {
                    // All other messages have no bubble display (just text).
                    //
                    viewHolder.layout.setBackgroundResource(0);
                    viewHolder.tvMessage.setTypeface(null, Typeface.ITALIC);
                    viewHolder.tvTimestamp.setTypeface(null, Typeface.ITALIC);
                    viewHolder.tvMessage.setTextColor(m_adminMessageColor);
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Mirrors the agent case: aligned left, with the gap on the end side.
                MarginLayoutParamsCompat.setMarginEnd(params, m_marginPixels);
                viewHolder.layout.setLayoutParams(params);
            }
        }

        // A null list entry skips binding, so the row keeps whatever it showed before.
        return myView;
    }

}
