package org.velvolor.sportapp.classes;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Competition parsed from JSON, linked to its event; nullable fields are kept as null rather than
 * defaults.
 */
public class Competition {
    private int competitionUid;
    private Event event;
    private String organizerCode;
    private String ruleCode;
    private Date startDate;
    private String code;
    private String name;
    private Double prizeMoney;
    private boolean hasValidResults;
    private String currencyPrizeMoney;
    private boolean isIndividual;
    private boolean isTeam;

    public Competition(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return this.event;
    }

    public String getFullName() {

        // With either part missing, returns the name alone, possibly null; otherwise, for example,
        // "ORG - Grand Prix".
        if (this.organizerCode == null || this.name == null)
            return this.name;

        return organizerCode + " - " + name;
    }

    public String getFormattedPrizeMoney() {

        // A null prize gives an empty string, so the display has no value to show.
        if (this.prizeMoney == null)
            return "";

        // The number layout follows the device's default locale, and only the currency symbol
        // follows the competition.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Uses CHF when no currency is given, but the fallback text below adds a code only when
        // one was provided.
        String currencyPrizeMoney = getCurrencyPrizeMoney() != null ? getCurrencyPrizeMoney() : "CHF";

        try {
            // Currency.getInstance throws for an unknown code; the catch then returns the plain
            // number, for example "5000.0 XYZ".
            format.setCurrency(Currency.getInstance(currencyPrizeMoney));
            return format.format(this.prizeMoney);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Si erreur, on retourne le prize money sans le symbole monétaire devant
        return this.prizeMoney.toString() + (getCurrencyPrizeMoney() != null ? " " + getCurrencyPrizeMoney() : "");
    }

    public String getCurrencyPrizeMoney() {
        return currencyPrizeMoney;
    }

    public void setCurrencyPrizeMoney(String currencyPrizeMoney) {
        this.currencyPrizeMoney = currencyPrizeMoney;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    /**
     * Get competition name
     *
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Set competition name
     *
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get competition code
     *
     * @return The code
     */
    public String getCode() {
        return code;
    }

    /**
     * Set competition code
     *
     * @param code The code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Get competition start date
     *
     * @return The start date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Set competition start date
     *
     * @param startDate The start date
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Get isIndividual status
     *
     * @return The isIndividual status
     */
    public boolean isIndividual() {
        return isIndividual;
    }

    /**
     * Set isIndividual status
     *
     * @param isIndividual The isIndividual status
     */
    public void setIndividual(boolean isIndividual) {
        this.isIndividual = isIndividual;
    }

    /**
     * Get isTeam status
     *
     * @return The isTeam status
     */
    public boolean isTeam() {
        return isTeam;
    }

    /**
     * Set isTeam status
     *
     * @param isTeam The isTeam status
     */
    public void setTeam(boolean isTeam) {
        this.isTeam = isTeam;
    }

    /**
     * Get organizer code
     *
     * @return The organizer code
     */
    public String getOrganizerCode() {
        return organizerCode;
    }

    /**
     * Set organizer code
     *
     * @param organizerCode The organizer code
     */
    public void setOrganizerCode(String organizerCode) {
        this.organizerCode = organizerCode;
    }

    /**
     * Get prize money
     *
     * @return The prize money
     */
    public Double getPrizeMoney() {
        return prizeMoney;
    }

    /**
     * Set prize money
     *
     * @param prizeMoney The prize money
     */
    public void setPrizeMoney(Double prizeMoney) {
        this.prizeMoney = prizeMoney;
    }

    public int getCompetitionUid() {
        return competitionUid;
    }

    public void setCompetitionUid(int competitionUid) {
        this.competitionUid = competitionUid;
    }

    public boolean hasValidResults() {
        return this.hasValidResults;
    }

    public void setHasValidResults(boolean hasValidResults) {
        this.hasValidResults = hasValidResults;
    }

    /**
     * Only the Event link is required; missing fields become 0, false or null.
     */
    public static Competition fromJSONObject(JSONObject jsonCompetition, Event event) throws JSONException {
        Competition competition = new Competition(event);
        competition.setCompetitionUid(jsonCompetition.optInt("competitionUid", 0));
        competition.setOrganizerCode(MyJSONObject.optString(jsonCompetition, "organizerCode", null));
        competition.setRuleCode(MyJSONObject.optString(jsonCompetition, "ruleCode", null));
        // startDate may be null when absent; parsing depends on SportApp.parseDate.
        competition.setStartDate(SportApp.parseDate(MyJSONObject.optString(jsonCompetition, "startDate", null)));
        // isNull also covers a missing key, so prizeMoney stays null rather than throwing.
        competition.setPrizeMoney(jsonCompetition.isNull("prizeMoney") ? null : jsonCompetition.getDouble("prizeMoney"));
        competition.setCurrencyPrizeMoney(MyJSONObject.optString(jsonCompetition, "currencyPrizeMoney", null));
        competition.setName(MyJSONObject.optString(jsonCompetition, "name", null));
        competition.setIndividual(jsonCompetition.optBoolean("isIndividual", false));
        competition.setTeam(jsonCompetition.optBoolean("isTeam", false));
        competition.setCode(MyJSONObject.optString(jsonCompetition, "code", null));
        competition.setHasValidResults(jsonCompetition.optBoolean("hasValidResults", false));

        return competition;
    }
}
