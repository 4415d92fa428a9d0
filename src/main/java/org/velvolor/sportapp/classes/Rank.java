/*
 * Immutable pairing of a person with a ranking position and points total, built only through
 * newRank since the constructor is private.
 */
package org.velvolor.sportapp.classes;

public class Rank{

    private Person person;
    private int position;
    private int totalPoints;

    private Rank(Person person, int position, int totalPoints) {
        this.person = person;
        this.position = position;
        this.totalPoints = totalPoints;
    }
    public static Rank newRank(Person person, int position, int totalPoints){
        return new Rank(person, position, totalPoints);
    }

    public int getPosition() {
        return position;
    }
    public int getTotalPoints() {
        return totalPoints;
    }
    public Person getPerson(){
        return person;
    }


}
