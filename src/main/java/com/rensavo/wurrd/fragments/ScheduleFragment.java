/*
 * Shows and edits the alarm schedules of one group. onCreate reads the group tag from the
 * launching intent and builds an adapter over a row list that this class owns. onCreateView fills
 * that list and then attaches the adapter. prepareScheduleViews rebuilds the list from the
 * SAManager each time it runs: one group row first, then one row per schedule sorted by weekday.
 * Checkbox and time callbacks find their row through the view's tag and send the change to the
 * SAManager; a successful enable change also rebuilds the rows and notifies the adapter. The
 * hosting activity must implement OnScheduleFragmentInteractionListener, or onAttach throws.
 */
package com.rensavo.wurrd.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rensavo.schedulealarmmanager.SAManager;
import com.rensavo.schedulealarmmanager.ScheduleState;
import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.listadapters.ScheduleListAdapter;
import com.rensavo.wurrd.util.ScheduleRow;
import com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

/**
 * <p/>
 * Activities containing this fragment MUST implement the {@link ScheduleFragment.OnScheduleFragmentInteractionListener}
 * interface.
 */
public class ScheduleFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Intent extra name for the group tag. ServerDetailFragment fills it with the chat provider's
     * key, so that key is the schedule group tag used here.
     */
    public static final String CHAT_PROVIDER_KEY = "chat.provider.key";
    private String m_groupTag;
    private SAManager m_scheduleMgr;
    /**
     * The adapter holds this same list object. It is changed in place with clear and add, so the
     * adapter sees each rebuild after notifyDataSetChanged.
     */
    private List<ScheduleRow> m_scheduleRowList;
    private ScheduleListAdapter m_listAdapter;
    private Logger m_logger;
    private AbsListView m_listView;
    /**
     * These two listeners are shared by every schedule row. The row that fired is found through
     * the view's tag, not through the listener.
     */
    private View.OnClickListener m_timeClickListener;
    private CompoundButton.OnCheckedChangeListener m_enabledListener;
    
    private OnScheduleFragmentInteractionListener mListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras. The tag read here picks the schedule group for
        // every later SAManager call in this fragment.
        m_groupTag = getActivity().getIntent().getExtras().getString(CHAT_PROVIDER_KEY);
        m_scheduleMgr = ChatProviderManager.getInstance(getContext()).getSAManager();
        m_scheduleRowList = new ArrayList<ScheduleRow>();
        m_listAdapter = new ScheduleListAdapter(getActivity(), R.layout.list_item_schedule, m_scheduleRowList);
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_schedule2, container, false);
        m_timeClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectTime(view);
            }
        };
        m_enabledListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean checked)
            {
                setScheduleRowEnabled((CheckBox)checkbox, checked);
            }
        };
        // This must run after both listeners above are assigned, because each schedule row keeps
        // them. If it ran earlier, the rows would hold null listeners.
        prepareScheduleViews();

        // Set the adapter
        m_listView = (AbsListView) root.findViewById(android.R.id.list);
        m_listView.setAdapter(m_listAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        m_listView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnScheduleFragmentInteractionListener) context;
            // The logger is set here because onAttach runs before onCreate, so the group-row
            // listener can use it later.
            m_logger = WurrdSLF4AFactoryWrapper.getInstance(getContext()).getLogger(getClass());
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnScheduleFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
        }
    }

    private void prepareScheduleViews()
    {
        // The manager's list is sorted in place. Collections.sort is stable, so schedules on the
        // same weekday keep the order the manager returned.
        List<ScheduleState> scheduleStates = m_scheduleMgr.getScheduleStatesByGroupTag(m_groupTag);
        // Sort by day of week only.
        // The Calendar class gives us 1 for Sunday, 2 for Monday ... 7 for Saturday.
        // Shifting by 5 modulo 7 puts Monday first and Sunday last.
        Collections.sort(scheduleStates, new Comparator<ScheduleState>()
        {
            @Override
            public int compare(ScheduleState lhs, ScheduleState rhs)
            {
                // Worked values: Tuesday 3 maps to 1 and Saturday 7 maps to 5. Both keys lie in 0
                // to 6, so the difference cannot overflow.
                return ((lhs.getStartTime().get(Calendar.DAY_OF_WEEK) + 5) % 7) -
                        ((rhs.getStartTime().get(Calendar.DAY_OF_WEEK) + 5) % 7);
            }
        });

        //  The first row is always the group row
        m_scheduleRowList.clear();
        // The group row shows the manager's current group state. Its listener calls
        // disableScheduleGroup when checked and enableScheduleGroup when unchecked.
        m_scheduleRowList.add(new ScheduleRow(ScheduleRow.Type.GROUP_STATE,
                                              new ScheduleRow.GroupStateContent(m_groupTag,
                                                            m_scheduleMgr.getGroupState(m_groupTag),
                                                            new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        boolean success;

                        if (isChecked) {
                            m_logger.debug("Disabling schedule group");
                            success = m_scheduleMgr.disableScheduleGroup(m_groupTag);
                        } else {
                            m_logger.debug("Enabling schedule group");
                            success = m_scheduleMgr.enableScheduleGroup(m_groupTag);
                        }
                        m_logger.debug("Schedule group success = " + success);
                        // After a successful group call, all rows are rebuilt so each schedule row
                        // shows its state under the new group state. On failure the rows stay as
                        // they were.
                        if (success) {
                            prepareScheduleViews();
                            m_listAdapter.notifyDataSetChanged();
                        }
                    }
                })));

        // Adding the rows after clear keeps the group row at index 0 and the schedule rows in
        // weekday order after it.
        for (ScheduleState scheduleState : scheduleStates) {
            m_scheduleRowList.add(new ScheduleRow(ScheduleRow.Type.SCHEDULE,
                                                  new ScheduleRow.ScheduleContent(scheduleState,
                                                                      m_timeClickListener,
                                                                      m_enabledListener)));
        }
    }

    /**
     * Expects the checkbox tag to hold that row's ScheduleContent; any other tag throws
     * ClassCastException here. It enables or disables the schedule by its id. Only on success does
     * it rebuild every row from the manager, so the checkbox and the stored state stay in step.
     */
    private void setScheduleRowEnabled(CheckBox checkbox, boolean checked)
    {
        ScheduleRow.ScheduleContent scheduleContent = (ScheduleRow.ScheduleContent)checkbox.getTag();

        boolean success;
        if (checked) {
            success = m_scheduleMgr.enableSchedule(scheduleContent.getScheduleState().getScheduleId());
        } else {
            success = m_scheduleMgr.disableSchedule(scheduleContent.getScheduleState().getScheduleId());
        }
        if (success) {
            prepareScheduleViews();
            m_listAdapter.notifyDataSetChanged();
        }
    }

    public interface OnScheduleFragmentInteractionListener 
    {
    }

    /**
     * Opens a time picker set to the tapped view's current time. A view whose id is sch_from edits
     * the from time; any other view edits the to time. When a time is set, the schedule is updated
     * in the manager.
     */
    private void selectTime(View view)
    {
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute)
            {
                // Only the hour and minute of this Calendar are read later, so its date does not
                // matter.
                Calendar tempTime = Calendar.getInstance();
                tempTime.set(Calendar.HOUR_OF_DAY, hour);
                tempTime.set(Calendar.MINUTE, minute);

                // This must run before the times are read below, because it writes the chosen hour
                // and minute into the row's ScheduleContent.
                setTextAndTagOnTimeView(view, tempTime);

                Calendar scheduleStart = Calendar.getInstance();
                Calendar scheduleEnd = Calendar.getInstance();
                ScheduleRow.ScheduleContent sc = (ScheduleRow.ScheduleContent)view.getTag();

                // The duration is taken from both row times after the new value is stored, so a
                // change to either end is included. The schedule keeps its id and gets the from
                // time as its start.
                long duration = m_scheduleMgr.getDuration(sc.getFromTime(), sc.getToTime(), 2);
                m_scheduleMgr.updateSchedule(sc.getScheduleState().getScheduleId(), sc.getFromTime(), (int)duration);
            }
        };

        // Initialize the dialog with the row's current from or to time.
        ScheduleRow.ScheduleContent sc = (ScheduleRow.ScheduleContent)view.getTag();
        int hh, mm;
        if (view.getId() == R.id.sch_from) {
            hh = sc.getFromTimeHours();
            mm = sc.getFromTimeMinutes();
        } else {
            hh = sc.getToTimeHours();
            mm = sc.getToTimeMinutes();
        }
        TimePickerDialog tpDialog = new TimePickerDialog(getActivity(), listener, hh, mm,
                                                         DateFormat.is24HourFormat(getActivity()));
        tpDialog.show();
    }

    /**
     * Shows the chosen time in the tapped TextView using the device's time format. It then copies
     * only the hour and minute into the row's from or to Calendar and leaves that Calendar's other
     * fields as they were. For example, picking 14:30 on the from view of a Monday schedule leaves
     * it on Monday at 14:30.
     */
    private void setTextAndTagOnTimeView(View view, Calendar tempTime)
    {
        TextView tv = (TextView)view;
        tv.setText(DateFormat.getTimeFormat(getActivity()).format(tempTime.getTime()));

        ScheduleRow.ScheduleContent sc = (ScheduleRow.ScheduleContent)view.getTag();
        Calendar cal;

        if (view.getId() == R.id.sch_from) {
            cal = sc.getFromTime();
            cal.set(Calendar.HOUR_OF_DAY, tempTime.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, tempTime.get(Calendar.MINUTE));
            sc.setFromTime(cal);
        } else {
            cal = sc.getToTime();
            cal.set(Calendar.HOUR_OF_DAY, tempTime.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, tempTime.get(Calendar.MINUTE));
            sc.setToTime(cal);
        }
    }
}
