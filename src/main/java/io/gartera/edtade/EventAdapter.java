/*
 * Turns a list of events into list rows. Each row is inflated from the given layout, or a recycled
 * row is reused, and its three text views are then filled from the event at that position.
 */
package io.gartera.edtade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one event a row: its name, its start and end times and its location.
 */
public class EventAdapter extends ArrayAdapter<Event> {

    /**
     * Kept so that getView can inflate the same row layout the superclass was given; that layout
     * must contain the three text views set below.
     */
    int layout;

    public EventAdapter(Context context, int layout, List<Event> events) {
        super(context, layout, events);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets all three texts set again, so no text from its previous event is
        // left behind.
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        // Times are joined as "start - end", for example "08h30 - 10h00".
        Event event = getItem(position);
        ((TextView) v.findViewById(R.id.txtEventName)).setText(event.getEventName());
        ((TextView) v.findViewById(R.id.txtEventTime)).setText(event.getStartTime() + " - " + event.getEndTime());
        ((TextView) v.findViewById(R.id.txtEventLocation)).setText(event.getEventLocation());
        return v;
    }

}
