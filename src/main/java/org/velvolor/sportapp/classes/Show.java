/*
 * A show with venue, NOC, dates, discipline and code, plus the events it holds, from which it
 * derives an open or closed status and a joined list of event type codes. fromJSONObject fills
 * only showUid, code, venue, NOC and dates. Events are added separately with addEvent or
 * addEvents, and discipline through its setter.
 */
package org.velvolor.sportapp.classes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Show {

    private int showUid, discipline;
    private String venue, NOC, code;
    private Date startDate, endDate;

    /**
     * Starts empty and is never replaced; getEvents hands out this same list, so callers can
     * change it directly.
     */
    private ArrayList<Event> events = new ArrayList<>();

    // 1 as soon as any event has status 1, otherwise 2
    public int getStatus() {
        // A show with no events stays closed.
        int status = FEIEventStatus.EventStatusClosed;
        for(Event evt : events){
            if(evt.getStatus() == FEIEventStatus.EventStatusOpen){
                status = FEIEventStatus.EventStatusOpen;
                break;
            }
        }
        return status;
    }
    /**
     * Type codes "A", "B", "C" with "/" give "A/B/C". Placement uses indexOf, so if the last event
     * also appears earlier in the list, a separator is added after it as well.
     */
    public String getTypeEvents(String separator){
        String type = "";
        for(Event evt: events){
            type += evt.getTypeCode();
            if(events.indexOf(evt)<events.size()-1)
                type += separator;
        }
        return type;
    }
    public void addEvent(Event event){
        events.add(event);
    }
    public void addEvents(Collection<Event> events){
        this.events.addAll(events);
    }

    public String getVenue() {
        return venue;
    }
    /**
     * Returns e.g. "Venue (SUI)", or only the venue when NOC is null.
     */
    public String getVenueWithNoc(){
        if(NOC==null)
            return getVenue();
        return getVenue() + " (" + getNOC() + ")";
    }
    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getNOC() {
        return NOC;
    }
    public void setNOC(String NOC) {
        this.NOC = NOC;
    }

    public Date getStartDate() {
        return startDate;
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDiscipline() {
        return discipline;
    }
    public void setDiscipline(int discipline) {
        this.discipline = discipline;
    }
    public int getShowUid() {
        return showUid;
    }
    public void setShowUid(int showUid) {
        this.showUid = showUid;
    }

    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    /**
     * The "venue" object is required, because getJSONObject throws JSONException when it is
     * missing. The NOC comes from the "NF" key, a missing showUid becomes 0, and missing strings
     * become null before the dates go to SportApp.parseDate.
     */
    public static Show fromJSONObject(JSONObject jsonObject) throws JSONException {
        Show show = new Show();
        show.setShowUid(jsonObject.optInt("showUid", 0));
        show.setCode(MyJSONObject.optString(jsonObject, "code", null));
        show.setVenue(jsonObject.getJSONObject("venue").optString("name", null));
        show.setNOC(MyJSONObject.optString(jsonObject,"NF", null));
        show.setStartDate(SportApp.parseDate(MyJSONObject.optString(jsonObject, "startDate", null)));
        show.setEndDate(SportApp.parseDate(MyJSONObject.optString(jsonObject, "endDate", null)));
        return show;
    }

}
