/*
 * Data holder for a person, with display helpers, a case-insensitive name search and a JSON
 * reader. fromJSONObject maps JSON nulls and absent keys to null or 0, and sets email and
 * personUid only when their keys exist. The nested NewAccount gathers registration fields and
 * turns them into a JSON body.
 */
package org.velvolor.sportapp.classes;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Person {
    protected String firstName, familyName, countryCodeNOC, email;
    protected int personUid, feiId;
    /**
     * gender, feiId and personUid all default to 0, and getDescription treats a feiId of 0 as no
     * id.
     */
    protected int gender = 0;

    /**
     * Family name first, e.g. "Smith John"; getLabelName gives "John Smith". A null part prints as
     * "null" through string concatenation.
     */
    public String getFullName(){
        return familyName + " " + firstName;
    }
    public String getLabelName(){
        return firstName + " " + familyName;
    }
    /**
     * With feiId 123 and NOC "SUI" it returns "123 - SUI", with only the id "123", with only the
     * NOC "SUI", and with neither an empty string.
     */
    public String getDescription() {

        if (feiId != 0 && countryCodeNOC != null){
            return feiId + " - " + countryCodeNOC;
        }else if (feiId != 0 && countryCodeNOC == null){
            return Integer.toString(feiId);
        }else if(feiId == 0 && countryCodeNOC != null){
            return countryCodeNOC;
        }

        return "";
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public int getFeiId() {
        return feiId;
    }

    public void setFeiId(int feiId) {
        this.feiId = feiId;
    }

    public String getCountryCodeNOC() {
        return countryCodeNOC;
    }

    public void setCountryCodeNOC(String countryCodeNOC) {
        this.countryCodeNOC = countryCodeNOC;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
    public void setPersonUid(int personUid) {
        this.personUid = personUid;
    }
    public int getPersonUid() {
        return personUid;
    }


    @Override
    public String toString() {
        return getFullName();
    }


    /**
     * isNull is true for absent keys as well as JSON null, so the first four fields fall back to
     * null or 0. personUid is read with getInt whenever the key exists, so a null or non-numeric
     * value there throws JSONException to the caller.
     */
    public static Person fromJSONObject(JSONObject jsonObject) throws JSONException {
        Person person = new Person();
        person.setFirstName(jsonObject.isNull("firstName") ? null : jsonObject.getString("firstName"));
        person.setFamilyName(jsonObject.isNull("familyName") ? null : jsonObject.getString("familyName"));
        person.setCountryCodeNOC(jsonObject.isNull("countryCodeNOC") ? null : jsonObject.getString("countryCodeNOC"));
        person.setFeiId(jsonObject.isNull("feiId") ? 0 : jsonObject.getInt("feiId"));
        if(jsonObject.has("email"))
            person.setEmail(jsonObject.isNull("email") ? null : jsonObject.getString("email"));
        if(jsonObject.has("personUid"))
            person.personUid = jsonObject.getInt("personUid");
        return person;

    }

    /**
     * Lowercases and trims the query, then matches it as a substring of the family or first name,
     * so " mi" matches "Smith". An empty query matches everyone, because contains("") is true.
     */
    public Boolean containsTextIgnoreCase(String text){
        String searchText = text.toLowerCase().trim();
        if(getFamilyName().toLowerCase().contains(searchText))
            return true;
        if(getFirstName().toLowerCase().contains(searchText))
            return true;

        return false;
    }


    public static class NewAccount{

        public String firstName;
        public String familyName;
        public Calendar dateOfBirth;
        public Country country;
        public String userName;
        public String emailAddress;
        public String password;
        public String mobilePhone;
        public int group = 0, disciplines = 0, gender = 0;

        /**
         * dateOfBirth and country are dereferenced, so both must be set first. The date is written
         * as yyyy-MM-dd, e.g. "1990-03-05", and group goes out under the key "groups". On a
         * JSONException the trace is printed and the partly filled body is still returned.
         */
        public JSONObject getJSONObject(){
            JSONObject body = new JSONObject();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                body.put("genderCode", SportApp.genderCodeWithGender(gender));
                body.put("firstName", firstName );
                body.put("familyName", familyName);
                body.put("dateBirth",sdf.format(dateOfBirth.getTime()));
                body.put("countryCodeNOC", country.getNocCode());
                body.put("userName", userName );
                body.put("emailAddress", emailAddress);
                body.put("password", password);
                body.put("groups", group);
                body.put("mobilePhone", mobilePhone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return body;
        }

    }

}
