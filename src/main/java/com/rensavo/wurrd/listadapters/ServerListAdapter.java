/*
 * Lists chat providers, one row per provider. Each row shows the server's name, the operator's
 * common name with an online or offline icon before it, and the server logo loaded into a Volley
 * NetworkImageView. Rows are recycled through a view holder kept in each row's tag.
 */
package com.rensavo.wurrd.listadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.NetworkingUtil;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<ChatProvider> {

    /**
     * The same list that is handed to ArrayAdapter; getView reads it by position.
     */
    private List<ChatProvider> m_chatProviders;
    private Context m_context;

    private class ServerViewHolder {
        TextView serverNameView;
        TextView operatorNameView;
        NetworkImageView serverLogoView;
    }

    public ServerListAdapter(Context context, int textViewResourceId,
                             List<ChatProvider> providers) {
        super(context, textViewResourceId, providers);
        m_chatProviders = providers;
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View myView = convertView;

        ServerViewHolder viewHolder;
        if (myView == null) {
            LayoutInflater vi = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, so the ListView supplies its outer layout
            // params.
            myView = vi.inflate(R.layout.list_item_server, null);

            viewHolder = new ServerViewHolder();
            if (viewHolder != null) {
                viewHolder.serverNameView = (TextView) myView.findViewById(R.id.server_name);
                viewHolder.operatorNameView = (TextView) myView.findViewById(R.id.operator_name);
                viewHolder.serverLogoView = (NetworkImageView) myView.findViewById(R.id.server_logo);
                myView.setTag(viewHolder);
            }

        } else {
            viewHolder = (ServerViewHolder) myView.getTag();
        }

        ChatProvider providerItem = m_chatProviders.get(position);

        if (providerItem != null) {

            Operator theOperator = providerItem.getOperator();
            // The provider must have an operator and the operator a server, since neither is
            // null-checked.
            Server server = theOperator.getServer();

            // The first three characters are replaced by the online status icon.
            String iconlocation = "abc  ";
            // For an operator named Support, the text is "abc  Support", eight characters long.
            // The span below covers indices 0 to 3, leaving the icon, two spaces and then the
            // name.
            SpannableString ss = new SpannableString(iconlocation + theOperator.getCommonName());
            // The online state is read at bind time, so the icon only changes when getView runs
            // again.
            int iconResId = providerItem.isOnline() ? R.drawable.ic_online : R.drawable.ic_offline;
            Drawable icon = ContextCompat.getDrawable(m_context, iconResId);

            // The bounds must be set because ImageSpan sizes itself from the drawable's bounds;
            // they make the icon a 13dp square.
            int dimension = (int) DeviceUtil.getInstance(m_context).pxFromDp(13);
            icon.setBounds(0, 0, dimension , dimension);
            ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);

            ss.setSpan(span, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            viewHolder.serverNameView.setText(server.getServerName());
            viewHolder.operatorNameView.setText(ss);

            // The logo loads only for a non-empty URL; with none, null or empty, the view shows its
            // default image, so a recycled row drops the previous logo.
            NetworkingUtil.getInstance(m_context).showImage(viewHolder.serverLogoView, server.getLogoURL());
        }

        return myView;
    }

}
