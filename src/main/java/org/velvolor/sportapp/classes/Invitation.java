/*
 * Models an invitation of a person, with an access level and a connection code, and syncs it with
 * a remote invitations service over HttpRequest. The two factories build local, unsent invitations
 * flagged as new, and the matching sendInvitation overload submits one and, on success, clears the
 * flags and stores the uid returned by the server. Only invitations that are not new reach the
 * server through setAccess and cancelInvitation. These are either built by the constructor or
 * already sent. Outcomes come back asynchronously as true or false through a RequestResponse
 * callback.
 */
package org.velvolor.sportapp.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Invitation {

    private Person person;
    /**
     * access and connection hold codes compared against FEIEntryStatus and FEIPersonConnection
     * constants. roleInvitationUid keys the update and cancel requests and stays 0 on factory-made
     * invitations until a send succeeds.
     */
    private int access, roleInvitationUid, connection = 0;

    /**
     * isNewInvitation blocks update and cancel until a send succeeds. isNewInvitationToNewPerson
     * chooses which sendInvitation overload is allowed to run.
     */
    boolean isNewInvitation = false, isNewInvitationToNewPerson = false;

    /**
     * Leaves both flags false, so an invitation built here is treated as already on the server and
     * setAccess or cancelInvitation send requests right away.
     */
    public Invitation(int roleInvitationUid, Person person, int connection, int access){
        this.roleInvitationUid = roleInvitationUid;
        this.person = person;
        this.connection = connection;
        this.access = access;
    }
    /**
     * No person yet; sendInvitation(Person, ...) supplies one, and it is the only send overload
     * that accepts this kind of invitation.
     */
    public static Invitation newInvitationToNewPerson(){
        Invitation inv = new Invitation(0, null, FEIPersonConnection.FEIConnectionNone, FEIEntryStatus.EntryStatusAccepted);
        inv.isNewInvitation = true;
        inv.isNewInvitationToNewPerson = true;
        return inv;
    }
    /**
     * Sent later with sendInvitation(String, ...), which puts p's feiId in the request path, so p
     * must not be null.
     */
    public static Invitation newInvitationToPerson(Person p){
        Invitation inv = new Invitation(0, p, FEIPersonConnection.FEIConnectionNone, FEIEntryStatus.EntryStatusAccepted);
        inv.isNewInvitation = true;
        inv.isNewInvitationToNewPerson = false;
        return inv;
    }
    public Person getPerson() {
        return person;
    }
    public int getAccess() {
        return access;
    }
    public int getRoleInvitationUid() {
        return roleInvitationUid;
    }
    public int getConnection() {
        return connection;
    }
    public void setConnection(int connection) {
        this.connection = connection;
    }
    /**
     * The new access is kept locally in every case, so a new invitation carries it into its send
     * body. EntryStatusAll maps to V_ALL_ENTRIES and any other value to V_ACCEPT_ENTRIES.
     */
    public void setAccess(int access, final HttpRequest.RequestResponse response) {
        this.access = access;
        if(!isNewInvitation){
            try {
                JSONObject body = new JSONObject();
                body.put("roleTypeCode", access==FEIEntryStatus.EntryStatusAll?"V_ALL_ENTRIES":"V_ACCEPT_ENTRIES");
                updateInvitation(body, response);
            }catch (Exception e){e.printStackTrace();}
        }
    }
    
    public boolean isNewInvitation() {
        return isNewInvitation;
    }

    /**
     * PUTs the body to the sent-invitation resource named by roleInvitationUid. The callback may
     * be null here, and nothing is done on the background-thread hook.
     */
    private void updateInvitation(JSONObject body, final HttpRequest.RequestResponse response){
        if(isNewInvitation)
            return;
        HttpRequest req = new HttpRequest("https://api.horsesport.example/entries/invitations/sent/"+getRoleInvitationUid(), true, true);
        req.setJSONBody(body);
        req.setHttpMethod(HttpRequest.HttpMethod.PUT);

        req.execute(new HttpRequest.HttpResponse() {
            @Override
            public void onSuccess(String url, Object result) {
                if(response!=null) {
                    response.onFinish(true);
                }
            }
            @Override
            public void onFailed(String url, Object result) {
                if(response!=null) {
                    response.onFinish(false);
                }
            }
            @Override
            public void onSuccessBgThread(String url, Object result) {
            }
        });
    }


    /**
     * Sends a DELETE for roleInvitationUid. A new invitation returns without calling the callback
     * at all.
     */
    public void cancelInvitation(final HttpRequest.RequestResponse response){
        if(isNewInvitation)
            return;
        HttpRequest req = new HttpRequest("https://api.horsesport.example/entries/invitations/"+getRoleInvitationUid(), true, true);
        req.setHttpMethod(HttpRequest.HttpMethod.DELETE);
        req.execute(new HttpRequest.HttpResponse() {
            @Override
            public void onSuccess(String url, Object result) {
                response.onFinish(true);
            }
            @Override
            public void onFailed(String url, Object result) {
                response.onFinish(false);
            }
            @Override
            public void onSuccessBgThread(String url, Object result) {
            }
        });
    }

    /**
     * Runs only for a new invitation to an existing person. It sends role, connection code and an
     * email that is added only when non-null to the resource named by the person's feiId. On
     * success the invitation counts as sent, and the email is copied onto the person.
     */
    public void sendInvitation(final String email, final HttpRequest.RequestResponse response){
        if(!isNewInvitation || isNewInvitationToNewPerson)
            return;
        JSONObject body = new JSONObject();
        try {
            body.put("roleTypeCode", getAccess()==FEIEntryStatus.EntryStatusAll?"V_ALL_ENTRIES":"V_ACCEPT_ENTRIES");
            body.put("connectionTypeCode", SportApp.connectionCodeWithFEIPersonConnection(getConnection()));
            if(email!=null) {
                body.put("email", email);
            }
            HttpRequest req = new HttpRequest("https://api.horsesport.example/entries/invitations/sent/"+getPerson().getFeiId(), true, true);
            req.setJSONBody(body);
            req.execute(new HttpRequest.HttpResponse() {
                @Override
                public void onSuccess(String url, Object result) {
                    // Clearing the flag makes later setAccess and cancelInvitation calls reach the
                    // server, and blocks a second send.
                    isNewInvitation=false;
                    try {
                        // If the response lacks an integer roleInvitationUid, the exception is
                        // dropped and the uid keeps its old value, 0 for a factory-made
                        // invitation.
                        roleInvitationUid = ((JSONObject) result).getInt("roleInvitationUid");
                    }catch (JSONException e){}
                    if(email!=null) {
                        person.setEmail(email);
                    }
                    if(response!=null) {
                        response.onFinish(true);
                    }
                }
                @Override
                public void onFailed(String url, Object result) {
                    if(response!=null) {
                        response.onFinish(false);
                    }
                }
                @Override
                public void onSuccessBgThread(String url, Object result) {
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only for invitations from newInvitationToNewPerson. It builds the body from p's gender,
     * names, country, email and the stored connection and access, and posts it to the newPerson
     * resource. On success both flags clear, so neither overload will send again.
     */
    public void sendInvitation(Person p, final HttpRequest.RequestResponse response){
        if(!isNewInvitationToNewPerson)
            return;
        // p is adopted before the request, so it stays attached even if the request fails.
        this.person = p;
        try {
            JSONObject body = new JSONObject();
            body.put("gender", SportApp.genderCodeWithGender(person.getGender()));
            body.put("firstName", person.getFirstName());
            body.put("familyName", person.getFamilyName());
            body.put("countryCodeNOC", person.getCountryCodeNOC());
            body.put("email", person.getEmail());
            body.put("connectionTypeCode", SportApp.connectionCodeWithFEIPersonConnection(getConnection()));
            body.put("roleTypeCode", access==FEIEntryStatus.EntryStatusAll?"V_ALL_ENTRIES":"V_ACCEPT_ENTRIES");

            HttpRequest req = new HttpRequest("https://api.horsesport.example/entries/invitations/sent/newPerson", true, true);
            req.setJSONBody(body);
            req.execute(new HttpRequest.HttpResponse() {
                @Override
                public void onSuccess(String url, Object result) {
                    isNewInvitation=false;
                    isNewInvitationToNewPerson=false;
                    try {
                        roleInvitationUid = ((JSONObject) result).getInt("roleInvitationUid");
                    }catch (JSONException e){}
                    if(response!=null) {
                        response.onFinish(true);
                    }
                }
                @Override
                public void onFailed(String url, Object result) {
                    if(response!=null) {
                        response.onFinish(false);
                    }
                }
                @Override
                public void onSuccessBgThread(String url, Object result) {
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
