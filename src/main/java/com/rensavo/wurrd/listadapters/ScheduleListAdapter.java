/*
 * Shows a mixed list of schedule rows of three kinds in one row layout: a day-and-time window with
 * an enable checkbox, a checkbox that suspends the whole group, and a debug information panel.
 * getView switches on each row's type, shows that kind's sub-view and hides the other two, so a
 * recycled row shows nothing left over from another kind. Click and check listeners come from each
 * row's content object, so the adapter only wires them to the views. Short weekday names are read
 * once, in the constructor, for the default locale.
 */
package com.rensavo.wurrd.listadapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.util.ScheduleRow;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

public class ScheduleListAdapter extends ArrayAdapter<ScheduleRow> {

    private Context m_context;
    private List<ScheduleRow> m_scheduleRowList;
    /**
     * The Calendar day constants index this array directly, with SUNDAY equal to 1 through
     * SATURDAY equal to 7.
     */
    private String[] m_shortWeekdays;

    private class ScheduleRowViewHolder {
        View scheduleRowLayout;
        CheckBox cbSuspendGroup;
        TextView tvNextAlarmInfo;
        TextView tvDay;
        TextView tvFrom;
        TextView tvTo;
        CheckBox cbEnable;
        TextView tvState;
        View debugInfoLayout;
    }

    public ScheduleListAdapter(Context context, int textViewResourceId,
                               List<ScheduleRow> scheduleRows) {
        super(context, textViewResourceId, scheduleRows);
        m_context = context;
        m_scheduleRowList = scheduleRows;

        // Captured for the default locale at construction time.
        m_shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View myView = convertView;

        ScheduleRowViewHolder viewHolder;
        if (myView == null) {
            LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, so the ListView supplies its outer layout
            // params.
            myView = vi.inflate(R.layout.list_item_schedule, null);

            viewHolder = new ScheduleRowViewHolder();
            if (viewHolder != null) {

                viewHolder.cbSuspendGroup = (CheckBox)myView.findViewById(R.id.sch_group_suspend);
                viewHolder.scheduleRowLayout = myView.findViewById(R.id.sch_row);
                viewHolder.tvDay = (TextView) myView.findViewById(R.id.sch_day);
                viewHolder.tvFrom = (TextView) myView.findViewById(R.id.sch_from);
                viewHolder.tvTo = (TextView) myView.findViewById(R.id.sch_to);
                viewHolder.cbEnable = (CheckBox) myView.findViewById(R.id.sch_enable);
                viewHolder.tvState = (TextView) myView.findViewById(R.id.sch_state);

                viewHolder.debugInfoLayout = myView.findViewById(R.id.sch_debug_info);
                viewHolder.tvNextAlarmInfo = (TextView)myView.findViewById(R.id.next_alarm_info);

                myView.setTag(viewHolder);
            }
        } else {
            viewHolder = (ScheduleRowViewHolder) myView.getTag();
        }

        ScheduleRow scheduleRow = m_scheduleRowList.get(position);

        if (scheduleRow != null) {

            switch (scheduleRow.getRowType()) {
                case SCHEDULE: {

                    viewHolder.scheduleRowLayout.setVisibility(View.VISIBLE);
                    viewHolder.cbSuspendGroup.setVisibility(View.GONE);
                    viewHolder.debugInfoLayout.setVisibility(View.GONE);

                    ScheduleRow.ScheduleContent scheduleContent = (ScheduleRow.ScheduleContent)scheduleRow.getContent();
                    // The schedule counts as enabled when its state is not disabled. Group
                    // enablement is tracked separately and greys out the whole row below.
                    boolean scheduleEnabled = !scheduleContent.getScheduleState().isDisabled();
                    boolean groupEnabled = scheduleContent.getScheduleState().isGroupEnabled();

                    // The content object is set as the tag on each interactive view, where a
                    // listener that receives the view can read it.
                    viewHolder.tvFrom.setTag(scheduleContent);
                    viewHolder.tvTo.setTag(scheduleContent);
                    viewHolder.cbEnable.setTag(scheduleContent);

                    Calendar tempTime = Calendar.getInstance();
                    // A fresh Calendar copy, so adding the duration below never changes the stored
                    // start time.
                    tempTime.setTime(scheduleContent.getScheduleState().getStartTime().getTime());

                    // For example, a Tuesday start gives DAY_OF_WEEK 3, which selects the entry at
                    // index 3.
                    viewHolder.tvDay.setText(m_shortWeekdays[tempTime.get(Calendar.DAY_OF_WEEK)]);
                    // android.text.format.DateFormat follows the device's 12- or 24-hour setting.
                    viewHolder.tvFrom.setText(DateFormat.getTimeFormat(m_context).format(tempTime.getTime()));

                    // The duration is added in minutes. For example, a 22:30 start with a duration
                    // of 120 shows an end of 00:30, while the day label keeps the start day.
                    tempTime.add(Calendar.MINUTE, scheduleContent.getScheduleState().getDuration());
                    viewHolder.tvTo.setText(DateFormat.getTimeFormat(m_context).format(tempTime.getTime()));
                    viewHolder.cbEnable.setChecked(scheduleEnabled);

                    // The labels grey out when either the schedule or its group is disabled. The
                    // checkbox depends only on the group, so a disabled schedule can still be
                    // re-enabled while its group is active.
                    viewHolder.tvDay.setEnabled(scheduleEnabled && groupEnabled);
                    viewHolder.tvFrom.setEnabled(scheduleEnabled && groupEnabled);
                    viewHolder.tvTo.setEnabled(scheduleEnabled  && groupEnabled);
                    viewHolder.cbEnable.setEnabled(groupEnabled);

                    View.OnClickListener timeListener = scheduleContent.getTimeClickListener();
                    CompoundButton.OnCheckedChangeListener enabledListener = scheduleContent.getEnabledListener();

                    viewHolder.tvFrom.setOnClickListener(timeListener);
                    viewHolder.tvTo.setOnClickListener(timeListener);
                    viewHolder.cbEnable.setOnCheckedChangeListener(enabledListener);

                    break;
                }

                case GROUP_STATE: {
                    viewHolder.cbSuspendGroup.setVisibility(View.VISIBLE);
                    viewHolder.scheduleRowLayout.setVisibility(View.GONE);
                    viewHolder.debugInfoLayout.setVisibility(View.GONE);

                    ScheduleRow.GroupStateContent groupStateContent = (ScheduleRow.GroupStateContent)scheduleRow.getContent();
                    // Checked means suspended, which is the inverse of the group being enabled.
                    viewHolder.cbSuspendGroup.setChecked(!groupStateContent.isGroupEnabled());
                    viewHolder.cbSuspendGroup.setOnCheckedChangeListener(((ScheduleRow.GroupStateContent) scheduleRow.getContent()).getCheckedChangeListener());

                    break;
                }

                case DEBUG_INFO: {

                    // Only visibility is set for the debug kind; nothing from its content is bound
                    // here.
                    viewHolder.debugInfoLayout.setVisibility(View.VISIBLE);
                    viewHolder.scheduleRowLayout.setVisibility(View.GONE);
                    viewHolder.cbSuspendGroup.setVisibility(View.GONE);
                    break;
                }
            }
        }

        return myView;
    }

    private void setFromAndToTime(int index, Calendar startTime, int duration) {
        Calendar tempTime = Calendar.getInstance();
        tempTime.setTime(startTime.getTime());
        tempTime.add(Calendar.MINUTE, duration);
    }
}
