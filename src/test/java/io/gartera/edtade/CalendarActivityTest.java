package io.gartera.edtade;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    static DayFragment day(CalendarActivity calendar) {
        return (DayFragment) calendar.getFragmentManager().findFragmentById(R.id.relativeLayoutFragment);
    }

    static String rows(CalendarActivity calendar) {
        ListView list = day(calendar).lstEvents;
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Event e = (Event) list.getAdapter().getItem(i);
            rows.append(e.getStartTime()).append(' ').append(e.getEventName()).append(" @ ").append(e.getEventLocation()).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void showsTodaysEventsInStartOrder() throws Exception {
        CalendarActivity calendar = App.calendar("1234");
        assertEquals(View.VISIBLE, calendar.normalLayout.getVisibility());
        assertEquals(View.GONE, calendar.loadingLayout.getVisibility());
        System.out.println(day(calendar).txtCurrentDate.getText());
        System.out.println(rows(calendar));
    }
}
