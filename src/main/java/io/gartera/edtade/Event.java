/*
 * Holds one timetable entry as plain strings that the feed parser sets and that EventAdapter reads
 * back; nothing is parsed or checked here, so each field stays null until its setter runs.
 */
package io.gartera.edtade;

/**
 * One item of the timetable feed, as CalendarActivity's parser fills it.
 */
public class Event {

    private String eventName;
    private String fullDetails;
    /**
     * The date and times are kept as text in the form the parser gives them, and the adapter shows
     * the times exactly as they are stored.
     */
    private String eventDate;
    private String startTime;
    private String endTime;
    private String eventLocation;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setFullDetails(String fullDetails) {
        this.fullDetails = fullDetails;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

}
