/*
 * Shows one day's events in a list, or a placeholder text when there are none, with the date
 * heading above. The host activity calls showItems after the view exists, and touches on the list
 * are passed on to the host.
 */
package io.gartera.edtade;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DayFragment extends Fragment {

    ListView lstEvents;
    EventAdapter adapter;
    TextView txtNoItems;
    TextView txtCurrentDate;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_day, container, false);
        lstEvents = (ListView) v.findViewById(R.id.lstEvents);
        txtNoItems = (TextView) v.findViewById(R.id.txtNoItems);
        txtCurrentDate = (TextView) v.findViewById(R.id.txtCurrentDate);
        // The cast means the host must be a CalendarActivity; returning false leaves the event
        // unconsumed so the list still scrolls and handles clicks.
        lstEvents.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((CalendarActivity) getActivity()).onChildMotion(v, event);
                return false;
            }
        });
        return v;
    }

    public void showItems(List<Event> dateEvents, String date, String expandedDate) {

        if (dateEvents.size() == 0) {
            //If there are no items, show a "No Items Available" message
            txtNoItems.setVisibility(View.VISIBLE);
            lstEvents.setVisibility(View.GONE);
        } else {
            //Else, show the ListView
            lstEvents.setVisibility(View.VISIBLE);
            txtNoItems.setVisibility(View.GONE);
        }

        txtCurrentDate.setText(expandedDate);
        // A new adapter is built on every call, even for an empty list, so rows from the previous
        // date are replaced.
        adapter = new EventAdapter(getActivity(), R.layout.adapter_layout_events, dateEvents);
        lstEvents.setAdapter(adapter);

    }

}
