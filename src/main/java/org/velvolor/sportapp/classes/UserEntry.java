/*
 * Holds one entry: an event, an athlete that stays null when the one-argument constructor is used,
 * a growable list of EntryHorse items and a carriage flag that defaults to false. Both
 * constructors start with an empty horse list. The getter returns the live list, so callers'
 * additions show up here.
 */
package org.velvolor.sportapp.classes;

import java.util.ArrayList;

public class UserEntry {
    private Event event;
    private Athlete athlete;
    private ArrayList<EntryHorse> entryHorses;
    private boolean isCarriage;

    public UserEntry( Event event ) {
        this.event = event;
        this.entryHorses = new ArrayList<>();
    }

    public UserEntry( Event event, Athlete athlete ) {
        this.event = event;
        this.athlete = athlete;
        this.entryHorses = new ArrayList<>();
    }

    public void addEntryHorse( EntryHorse entryHorse ) {
        entryHorses.add( entryHorse );
    }

    public Event getEvent() {
        return event;
    }

    public Athlete getAthlete() {
        return athlete;
    }

    public ArrayList<EntryHorse> getEntryHorses() {
        return entryHorses;
    }

    public boolean isCarriage() {
        return isCarriage;
    }

    public void setIsCarriage( boolean isCarriage ) {
        this.isCarriage = isCarriage;
    }

}
