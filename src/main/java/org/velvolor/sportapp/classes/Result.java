/*
 * One result line of a competition: rank, NOC code, position status uid and an optional obstacle
 * height, together with one or more athletes and horses. Instances come only from the newResult
 * factories. The single-entry factory wraps its athlete and horse in one-element lists and
 * delegates to the list version. The list version stores the lists it is given by reference, so
 * later changes to those lists show through the getters.
 */
package org.velvolor.sportapp.classes;

import java.util.ArrayList;

public class Result {

    private ArrayList<Horse> horses;
    private ArrayList<Athlete> competitors;
    private Competition competition;
    private int rankPosition;
    private String nocCode, positionStatusUid, obstacleHeight;

    public static Result newResult(Athlete competitor, Horse horse, Competition competition, String nocCode, int rankPosition, String positionStatusUid){
        ArrayList<Horse> horses = new ArrayList<>();
        horses.add(horse);
        ArrayList<Athlete> competitors = new ArrayList<>();
        competitors.add(competitor);
        return newResult(competitors, horses, competition, nocCode, rankPosition, positionStatusUid);
    }
    public static Result newResult(ArrayList<Athlete> competitors, ArrayList<Horse> horses, Competition competition, String nocCode, int rankPosition, String positionStatusUid){
        Result result = new Result();
        result.rankPosition = rankPosition;
        result.nocCode = nocCode;
        result.positionStatusUid = positionStatusUid;
        result.competition = competition;
        result.horses = horses;
        result.competitors = competitors;
        return result;
    }
    private Result() {
    }

    public int getRankPosition() {
        return rankPosition;
    }

    public void setRankPosition(int rankPosition) {
        this.rankPosition = rankPosition;
    }

    public String getNocCode() {
        return nocCode;
    }

    public void setNocCode(String nocCode) {
        this.nocCode = nocCode;
    }

    public String getPositionStatusUid() {
        return positionStatusUid;
    }

    public void setPositionStatusUid(String positionStatusUid) {
        this.positionStatusUid = positionStatusUid;
    }

    public String getObstacleHeight() {
        return obstacleHeight;
    }

    public void setObstacleHeight(String obstacleHeight) {
        this.obstacleHeight = obstacleHeight;
    }

    public Competition getCompetition() {
        return competition;
    }

    /**
     * Appends each name followed by sep, then cuts the last sep off: horses "A" and "B" with ", "
     * give "A, B, " and then "A, B". With a non-empty sep at least one horse is needed, since the
     * cut is sep.length() characters.
     */
    public String getHorsesName(String sep){
        String names = "";
        for(int i=0; i<horses.size(); i++){
            names += horses.get(i).getName() + sep;
        }
        return names.substring(0, names.length()-sep.length());
    }
    /**
     * Returns null, rather than failing, when the list is null or empty. getFirstCompetitor
     * behaves the same way.
     */
    public Horse getFirstHorse(){
        if(horses!=null && horses.size()>0)
            return horses.get(0);
        else return null;
    }
    public Athlete getFirstCompetitor(){
        if(competitors!=null && competitors.size()>0)
            return competitors.get(0);
        else return null;
    }

    public ArrayList<Athlete> getCompetitors() {
        return competitors;
    }
    public ArrayList<Horse> getHorses() {
        return horses;
    }
}
