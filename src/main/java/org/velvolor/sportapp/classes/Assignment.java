package org.velvolor.sportapp.classes;

/**
 * Holds one judging assignment: the event, the role text and a numeric group.
 */
public class Assignment {
    private Event event;
    private String roleString;

    private int assignmentGroup;

    /**
     * Assignment est la classe qui contient les informations sur la competition à juger.
     * @param event L'event qu'on doit juger
     * @param roleString Le role de notre assignment (e.g Juge)
     * @param assignmentGroup La catégorie de l'assignment
     */
    public Assignment(Event event, String roleString, int assignmentGroup) {
        // Values are stored as given; null event or role is not rejected.
        this.event = event;
        this.roleString = roleString;
        this.assignmentGroup = assignmentGroup;
    }

    /**
     * Getter pour obtenir l'event de l'assignment.
     * @return L'event de l'assignment
     */
    public Event getEvent() {
        return event;
    }

    /**
     * Getter pour obtenir la string qui représente le rôle de l'assignment.
     * @return La string qui représente le rôle de l'assignment
     */
    public String getRoleString() {
        return roleString;
    }

    /**
     * Getter pour obtenir la catégorie de l'assignment.
     * @return La catégorie de l'assignment
     */
    public int getAssignmentGroup() {
        return assignmentGroup;
    }
}
