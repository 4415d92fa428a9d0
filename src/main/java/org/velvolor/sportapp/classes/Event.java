/*
 * Holds one event that belongs to a show, plus the competitions run at it. fromJSONObject builds
 * an event from a JSON object, requiring only "eventUid" and giving each other field a default.
 * The event's own start and end dates may be null, and the date getters then fall back to the
 * show's dates. Competitions are kept sorted by full name, case-insensitively, because every add
 * re-sorts the whole list.
 */
package org.velvolor.sportapp.classes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    /**
     * codeComplement is optional, and getFullCode only appends it when it is non-null.
     */
    private String code, typeCode, codeComplement, category;
    private Show show;
    /**
     * status holds an FEIEventStatus value, and discipline holds whatever SportApp.getDiscipline
     * returns for the JSON discipline code.
     */
    private int status, discipline, eventUid;
    /**
     * Either date may be null; the public getters then use the show's date instead.
     */
    private Date startDate, endDate;
    /**
     * Kept sorted by sortCompetitions after every add.
     */
    private ArrayList<Competition> competitions = new ArrayList<>();
    private boolean isOfficial, isIndoor, hasDraftSchedule, hasDraftScheduleWithCovidPolicy;

    /**
     * The show must be non-null before getStartDate or getEndDate is called on an event whose own
     * date is missing, since both getters then read from it.
     */
    public Event(Show show) {
        this.show = show;
    }

    public Show getShow() { return show; }

    /**
     * For example, typeCode "A" with codeComplement "B" gives "A - B". With no complement the
     * result is typeCode alone, which is null if typeCode is null.
     */
    public String getFullCode() {
        String fullCode = typeCode;
        if (codeComplement != null)
            fullCode += " - " + codeComplement;
        return fullCode;
    }

    /**
     * This is true exactly when one date is set and the other is null. If both are set, or neither
     * is, it returns false.
     */
    public boolean hasOneDate() {
        return startDate == null && endDate != null || startDate != null && endDate == null;
    }
    /**
     * Returns startDate if it is set, otherwise endDate, which is null when neither is set. It
     * does not fall back to the show.
     */
    public Date getOneDate() {
        return (startDate == null) ? endDate : startDate;
    }
    public Date getStartDate() {
        return startDate != null ? startDate : getShow().getStartDate();
    }
    public Date getEndDate() {
        return endDate != null ? endDate : getShow().getEndDate();
    }

    /**
     * Each call sorts the whole list again, so addCompetitions is the cheaper choice when adding
     * many at once.
     */
    public void addCompetition(Competition competition) {
        competitions.add(competition);
        sortCompetitions();
    }
    public void addCompetitions(Collection<Competition> competitions) {
        this.competitions.addAll(competitions);
        sortCompetitions();
    }
    private void sortCompetitions() {
        Collections.sort(competitions, new Comparator<Competition>() {
            @Override
            public int compare(Competition lhs, Competition rhs) {
                // Both full names must be non-null, or compareToIgnoreCase throws a
                // NullPointerException.
                return lhs.getFullName().compareToIgnoreCase(rhs.getFullName());
            }
        });
    }

    /**
     * The event code is inserted as the eventID query value exactly as stored, without encoding.
     */
    public String getDraftScheduleUrl() {
        return String.format("https://data.velvolor.org/Calendar/EventDetail.aspx?draft_schedule_document=1&eventID=%s", getCode());
    }

    // gets and sets

    public int getDiscipline() { return discipline; }
    public void setDiscipline(int discipline) {
        this.discipline = discipline;
    }

    public String getCode() { return code; }
    public void setCode(String code) {
        this.code = code;
    }

    public String getTypeCode() { return typeCode; }
    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getCodeComplement() { return codeComplement; }
    public void setCodeComplement(String codeComplement) {
        this.codeComplement = codeComplement;
    }

    public void setShow(Show show) { this.show = show; }

    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the live list, not a copy, so items added through it skip the sorting.
     */
    public ArrayList<Competition> getCompetitions() {
        return competitions;
    }

    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public boolean isOfficial() { return isOfficial; }
    public void setOfficial(boolean official) { isOfficial = official; }

    public boolean isIndoor() { return isIndoor; }
    public void setIndoor(boolean indoor) { isIndoor = indoor; }

    public boolean hasDraftSchedule() { return hasDraftSchedule; }
    public void setDraftSchedule(boolean hasDraftSchedule) { this.hasDraftSchedule = hasDraftSchedule; }

    public boolean hasDraftScheduleWithCovidPolicy() { return hasDraftScheduleWithCovidPolicy; }
    public void setDraftScheduleWithCovidPolicy(boolean hasCovidPolicy) { this.hasDraftScheduleWithCovidPolicy = hasCovidPolicy; }

    public int getEventUid() { return eventUid; }
    public void setEventUid(int eventUid) { this.eventUid = eventUid; }

    /**
     * "eventUid" is required, and getInt throws JSONException if it is absent or not an integer.
     * Every other key is optional, with null or false as its default.
     */
    public static Event fromJSONObject(JSONObject json, Show show) throws JSONException {
        Event event = new Event(show);

        event.setEventUid(json.getInt("eventUid"));
        event.setCode(MyJSONObject.optString(json, "code", null));
        event.setCodeComplement(MyJSONObject.optString(json, "codeComplement", null));
        event.setTypeCode(MyJSONObject.optString(json, "typeCode", null));
        event.setCategory(MyJSONObject.optString(json, "categoryLabel", null));
        event.setIndoor(json.optBoolean("isIndoor", false));
        event.setOfficial(json.optBoolean("isOfficial", false));
        // true gives EventStatusOpen (1) and anything else gives EventStatusClosed (2), so
        // EventStatusNone is never set here.
        event.setStatus(json.optBoolean("openForEntries", false) ? FEIEventStatus.EventStatusOpen : FEIEventStatus.EventStatusClosed);
        event.setStartDate(SportApp.parseDate(MyJSONObject.optString(json, "startDate", null)));
        event.setEndDate(SportApp.parseDate(MyJSONObject.optString(json, "endDate", null)));
        event.setDraftSchedule(json.optBoolean("hasDraftSchedule", false));
        event.setDraftScheduleWithCovidPolicy(json.optBoolean("hasCovidPolicy", false));
        event.setDiscipline(SportApp.getDiscipline(MyJSONObject.optString(json, "disciplineCode", null)));

        return event;
    }
}
