/*
 * Holds one horse pairing of a user entry: its horses, a status and a link back to the owning
 * UserEntry. EntriesDatabase stores and reloads only the first horse, through getFirstHorse.
 */
package org.velvolor.sportapp.classes;

import java.util.ArrayList;

public class EntryHorse {

    private ArrayList<Horse> horses;
    private int status;
    private UserEntry userEntry;

    public EntryHorse(Horse horse, int status, UserEntry userEntry) {
        this.horses = new ArrayList<>();
        this.horses.add(horse);
        this.status = status;
        this.userEntry = userEntry;
    }

    /**
     * Keeps the given list itself, so later changes to that list show up here.
     */
    public EntryHorse(ArrayList<Horse> horses, int status, UserEntry userEntry) {
        this.horses = horses;
        this.status = status;
        this.userEntry = userEntry;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null for a null or empty list instead of throwing.
     */
    public Horse getFirstHorse() {
        if (horses == null || horses.size() == 0) {
            return null;
        }
        return horses.get(0);
    }

    public ArrayList<Horse> getHorses() {
        return horses;
    }

    public UserEntry getUserEntry() {
        return userEntry;
    }
}
