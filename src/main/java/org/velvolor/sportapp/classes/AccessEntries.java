package org.velvolor.sportapp.classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.velvolor.sportapp.R;
import org.json.JSONArray;

/**
 * Pairs a person with the entries they were invited to, plus a visibility flag that is persisted
 * per FEI id in the "invitationsFeiIdHidden" preferences file.
 */
public class AccessEntries {
    private Person person;
    private ArrayList<UserEntry> entries;
    private boolean isVisible = true;

    public AccessEntries(Person person, ArrayList<UserEntry> entries) {
        this.person = person;
        this.entries = entries;

        // Visibility comes from preferences, so a person hidden in an earlier session starts
        // hidden again; the field initializer only covers the moment before this call.
        this.isVisible = AccessEntries.isVisibleFeiId(person.getFeiId());
    }

    public Person getPerson() {
        return person;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public ArrayList<UserEntry> getEntries() {
        return entries;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
        String feiIdKey = Integer.toString(person.getFeiId());

        SharedPreferences sharedPreferences = SportAppApplication.getAppContext().getSharedPreferences("invitationsFeiIdHidden", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The file stores only hidden ids: showing removes the key, hiding adds it, and an
        // unchanged state writes nothing new.
        if (this.isVisible && sharedPreferences.getAll().containsKey(feiIdKey)) {
            editor.remove(feiIdKey);
        } else if (!this.isVisible && !sharedPreferences.getAll().containsKey(feiIdKey)) {
            editor.putInt(feiIdKey, person.getFeiId());
        }

        // commit() writes synchronously, so a later isVisibleFeiId call sees the change at once.
        editor.commit();
    }

    public static boolean isVisibleFeiId(int feiId) {
        String feiIdKey = Integer.toString(feiId);

        SharedPreferences sharedPreferences = SportAppApplication.getAppContext().getSharedPreferences("invitationsFeiIdHidden", Context.MODE_PRIVATE);

        // Only the key's presence matters; the stored int value is never read.
        if (sharedPreferences.contains(feiIdKey)) {
            return false;
        } else {
            return true;
        }
    }

    public String getInvitationMessage(Context context) {
        return String.format(context.getString(R.string.invitation_message), this.person.getFirstName(), this.person.getFamilyName(), this.person.getCountryCodeNOC());
    }

    public int getNumberOfAcceptedEntries() {
        int numberOfAcceptedEntries = 0;

        for (UserEntry userEntry : this.entries) {
            for (int i = 0; i < userEntry.getEntryHorses().size(); i++) {
                EntryHorse entryHorse = userEntry.getEntryHorses().get(i);
                // Only horses with status 8 are counted, so an empty entry list or horseless
                // entries give 0.
                if (entryHorse.getStatus() == FEIEntryStatus.EntryStatusAccepted)
                    numberOfAcceptedEntries++;
            }
        }

        return numberOfAcceptedEntries;
    }

    public void requestEntries(final HttpRequest.RequestResponse requestResponse, boolean forceRefresh) {
        // Si les entries ont déjà été téléchargés et qu'on ne veux pas les forcer
        if (!forceRefresh && this.entries.size() > 0) {
            // This path calls requestResponse without a null check, unlike the callbacks below.
            requestResponse.onFinish(true);
            return;
        }

        // Récupère les invitations reçus pour cet utilisateur
        String url = "https://api.equestrian.example/entries/invitations/received/" + this.getPerson().getFeiId();
        new HttpRequest(url, true, true).execute(new HttpRequest.HttpResponse() {
            /**
             * Cette méthode s'éxécute si l'appel webservice est succès.
             * @param url Le url de l'appel web service
             * @param response La réponse de l'appel
             */
            @Override
            public void onSuccess(String url, Object response) {
                JSONArray jsonInvitations = (JSONArray) response;
                // Replaces the whole list rather than merging, so a forced refresh drops
                // previously loaded entries.
                AccessEntries.this.entries = User.parseEntries(jsonInvitations);

                if (requestResponse != null)
                    requestResponse.onFinish(true);
            }

            /**
             * Cette méthode s'éxécute si l'appel webservice est échoué.
             * @param url Le url de l'appel web service
             * @param response La réponse de l'appel
             */
            @Override
            public void onFailed(String url, Object response) {
                if (requestResponse != null)
                    requestResponse.onFinish(false);
            }

            /**
             * Cette méthode s'éxécute si l'appel webservice est succès, sur un background thread.
             * @param url Le url de l'appel web service
             * @param response La réponse de l'appel
             */
            @Override
            public void onSuccessBgThread(String url, Object response) {
            }
        });
    }
}
