/*
 * Stores two object trees in one SQLite file and rebuilds them. The first is the public calendar
 * (show, event, competition) and the second is the user's entries (show, event, entry,
 * entry_horse, horse). Each save runs on an AsyncTask: it deletes the rows of its own tree, then
 * inserts the whole list in one transaction, handing each new row id down to the child rows.
 * Events carry a user flag, 0 for calendar rows and 1 for entry rows, so both trees share the show
 * and event tables while each clear removes only its own events and then the shows left without
 * any. The readers run on the calling thread, walk the same id links back and parse dates kept as
 * yyyy-MM-dd text.
 */
package org.velvolor.sportapp.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Local cache of the show calendar and of the user's own entries, kept in one SQLite file. Rows
 * are linked only by plain id columns with no foreign keys, so every clear and insert path keeps
 * those links itself. The helper's one connection serves the main thread and the background saves
 * alike, so none of them closes it.
 */
public class EntriesDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily on first use; every caller shares this helper and therefore its one
     * connection.
     */
    private static EntriesDatabase ourInstance;

    private static final String DB_NAME = "entries";

    /**
     * showUid is written by insertShow but read back only by selectShow, so only user entries get
     * it back.
     */
    private static final String CREATE_TABLE_SHOW = "CREATE TABLE show (id integer primary key autoincrement, venue text, noc text, startDate text, endDate text, discipline integer, showUid integer)";
    /**
     * user separates the two trees: 0 for rows written by saveCalendar, 1 for rows written by
     * saveMyEntries. Boolean columns here hold 0 or 1.
     */
    private static final String CREATE_TABLE_EVENT = "CREATE TABLE event (id integer primary key autoincrement, show_id integer, typeCode text, code text, codeComplement text, startDate text, endDate text, discipline integer, category text, isOfficial integer, isIndoor integer, status integer, hasDraftSchedule integer default 0,  user integer default 0, hasDraftScheduleWithCovidPolicy integer default 0)";
    private static final String CREATE_TABLE_COMPETITION = "CREATE TABLE competition (id integer primary key autoincrement, event_id integer, ruleCode text, name text, code text, startDate text, isIndividual integer, isTeam integer, organizerCode text, prizeMoney double)";

    /**
     * An entry only points at its event row; its horses hang off it through entry_horse.
     */
    private static final String CREATE_TABLE_ENTRY = "CREATE TABLE entry (id integer primary key autoincrement, event_id integer)";
    private static final String CREATE_TABLE_HORSE = "CREATE TABLE horse (id integer primary key autoincrement, name text, feiId text)";
    /**
     * Has no key of its own: one row per horse of an entry, carrying that pairing's status.
     */
    private static final String CREATE_TABLE_ENTRY_HORSE = "CREATE TABLE entry_horse (entry_id integer, horse_id integer, status integer)";

    /**
     * Dates are stored as day-only text, so a Date with a time of day reads back at local midnight
     * of that day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static EntriesDatabase getInstance() {
        if (ourInstance == null) {
            ourInstance = new EntriesDatabase();
        }
        return ourInstance;
    }

    private EntriesDatabase() {
        // Changing any CREATE statement takes effect only on a fresh install unless the version and
        // onUpgrade change together. Version 2 added show.showUid.
        super(SportAppApplication.getAppContext(), DB_NAME, null, 2);
    }

    /**
     * Creation order does not matter because no table references another through a constraint.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_COMPETITION);
        db.execSQL(CREATE_TABLE_ENTRY);
        db.execSQL(CREATE_TABLE_ENTRY_HORSE);
        db.execSQL(CREATE_TABLE_EVENT);
        db.execSQL(CREATE_TABLE_HORSE);
        db.execSQL(CREATE_TABLE_SHOW);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Brings a version-1 file to the version-2 schema by adding the showUid column to show.
        db.execSQL("ALTER TABLE show ADD COLUMN showUid integer");
    }

    /**
     * Replaces the stored calendar in the background and returns at once, so a read made right
     * after the call may still return the old rows.
     */
    public void saveCalendar(ArrayList<Show> calendar) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... nothing) {
                // Runs before the transaction, so its deletes commit on their own. It removes
                // every competition, the user = 0 events and shows left without events; shows
                // still used by entry events stay.
                clearEventsShow();

                SQLiteDatabase db = getWritableDatabase();
                if (db == null) {
                    return null;
                }

                // Every insert of this save commits together at endTransaction instead of in one
                // implicit transaction per insert.
                db.beginTransaction();

                long showID;
                long eventID;
                for (Show show : calendar) {
                    showID = insertShow(show, db);
                    // insert returns -1 when the row could not be written; the show's events are
                    // then skipped so no event points at a missing show id.
                    if (showID == -1) {
                        continue;
                    }

                    for (Event event : show.getEvents()) {
                        // false stores these as calendar events, user = 0.
                        eventID = insertEvent(event, showID, false, db);
                        if (eventID == -1) {
                            continue;
                        }

                        for (Competition competition : event.getCompetitions()) {
                            insertCompetition(competition, eventID, db);
                        }
                    }
                }

                // Marking success first is what makes endTransaction commit rather than roll back.
                db.setTransactionSuccessful();
                db.endTransaction();

                return null;
            }

        }.execute();
    }

    /**
     * Replaces the stored user entries in the background. Show and event rows are inserted once
     * per entry, so two entries for the same event get separate copies of both.
     */
    public void saveMyEntries(ArrayList<UserEntry> myEntries) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... nothing) {
                // Runs synchronously inside this background task, before the transaction opens, so
                // the old entry tree is gone before any new row is written.
                clearMyEntries();

                SQLiteDatabase db = getWritableDatabase();
                if (db == null) {
                    return null;
                }

                db.beginTransaction();

                long showID;
                long eventID;
                long entryID;
                long horseID;
                for (UserEntry entry : myEntries) {
                    showID = insertShow(entry.getEvent().getShow(), db);
                    if (showID == -1) {
                        continue;
                    }

                    // true stores the event as user = 1, so clearEventsShow leaves it alone and
                    // getCalendar does not list its show.
                    eventID = insertEvent(entry.getEvent(), showID, true, db);
                    if (eventID == -1) {
                        continue;
                    }

                    entryID = insertEntry(eventID, db);
                    if (entryID == -1) {
                        continue;
                    }

                    for (EntryHorse entryHorse : entry.getEntryHorses()) {
                        // Only the first horse of each EntryHorse is stored; one built with
                        // several horses is saved with its first one.
                        horseID = insertHorse(entryHorse.getFirstHorse(), db);
                        if (horseID == -1) {
                            continue;
                        }
                        // The horse's own row id links the pairing, and the status comes from the
                        // EntryHorse.
                        insertEntryHorse(entryHorse, horseID, entryID, db);
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();

                return null;
            }

        }.execute();
    }

    /**
     * Rebuilds the calendar from shows that have at least one user = 0 event. Show rows written
     * only for user entries are left out by the subquery. Rows are read on the calling thread, one
     * query per show and per event.
     */
    public ArrayList<Show> getCalendar(SportApp.ProgressListener progressListener) {
        ArrayList<Show> calendar = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        long showID;
        Show show;
        int index = 0;
        int size = 0;
        float progress;
        // The total count is only needed for progress reporting
        if (progressListener != null) {
            // Counts the same shows the main query returns, so progress reaches 1.0 on the last
            // row.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM show WHERE id IN (SELECT show_id FROM event WHERE user = 0)", null);
            c.moveToFirst();
            size = c.getInt(0);
            c.close();
        }

        if (db == null) {
            return calendar;
        }

        Cursor c = db.rawQuery("SELECT id, venue, noc, startDate, endDate, discipline FROM show WHERE id IN (SELECT show_id FROM event WHERE user = 0)", null);

        if (c.moveToFirst()) {
            do {
                try {
                    showID = c.getLong(0);
                    show = new Show();
                    show.setVenue(c.getString(1));
                    show.setNOC(c.getString(2));
                    show.setStartDate(c.getString(3) == null ? null : dateFormat.parse(c.getString(3)));
                    show.setEndDate(c.getString(4) == null ? null : dateFormat.parse(c.getString(4)));
                    show.setDiscipline(c.getInt(5));
                    show.addEvents(getEventsForShow(showID, show, db));
                    calendar.add(show);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                index++;
                // For example, with 8 shows the third row reports 3 / 8 = 0.375.
                progress = (float) index / size;
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }

            } while (c.moveToNext());
        }


        c.close();

        return calendar;
    }

    /**
     * Loads every event row of the show together with its competitions. Each Event is built around
     * the parent Show passed in, and the caller then adds the list to that show.
     */
    private ArrayList<Event> getEventsForShow(long showID, Show show, SQLiteDatabase db) {
        ArrayList<Event> events = new ArrayList<>();
        long eventID;
        Event event;

        Cursor c = db.rawQuery("SELECT id, typeCode, code, codeComplement, startDate, endDate, discipline, category, isOfficial, isIndoor, status, hasDraftSchedule, hasDraftScheduleWithCovidPolicy FROM event WHERE show_id = " + showID, null);

        if (c.moveToFirst()) {
            do {
                try {
                    eventID = c.getLong(0);
                    event = new Event(show);
                    event.setTypeCode(c.getString(1));
                    event.setCode(c.getString(2));
                    event.setCodeComplement(c.getString(3));
                    event.setStartDate(c.getString(4) == null ? null : dateFormat.parse(c.getString(4)));
                    event.setEndDate(c.getString(5) == null ? null : dateFormat.parse(c.getString(5)));
                    event.setDiscipline(c.getInt(6));
                    event.setCategory(c.getString(7));
                    event.setOfficial(c.getInt(8) == 1);
                    event.setIndoor(c.getInt(9) == 1);
                    event.setStatus(c.getInt(10));
                    event.setDraftSchedule(c.getInt(11) == 1);
                    event.setDraftScheduleWithCovidPolicy(c.getInt(12) == 1);
                    // Loads the competitions while this event's row id is still at hand, so each
                    // competition is attached to the right event.
                    event.addCompetitions(getCompetitionsForEvent(eventID, event, db));
                    events.add(event);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }

        c.close();

        return events;
    }

    /**
     * Builds each Competition around its parent Event; a date that fails to parse drops only that
     * competition.
     */
    private ArrayList<Competition> getCompetitionsForEvent(long eventID, Event event, SQLiteDatabase db) {
        ArrayList<Competition> competitions = new ArrayList<>();
        Competition competition;

        Cursor c = db.rawQuery("SELECT id, ruleCode, name, code, startDate, isIndividual, isTeam, organizerCode, prizeMoney FROM competition WHERE event_id = " + eventID, null);

        if (c.moveToFirst()) {
            do {
                try {
                    competition = new Competition(event);
                    competition.setRuleCode(c.getString(1));
                    competition.setName(c.getString(2));
                    competition.setCode(c.getString(3));
                    competition.setStartDate(c.getString(4) == null ? null : dateFormat.parse(c.getString(4)));
                    competition.setIndividual(c.getInt(5) == 1);
                    competition.setTeam(c.getInt(6) == 1);
                    competition.setOrganizerCode(c.getString(7));
                    competition.setPrizeMoney(c.getDouble(8));
                    competitions.add(competition);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }

        c.close();

        return competitions;
    }

    /**
     * Rebuilds the user entries. For every entry row it reads the event, the event's show through
     * selectShow, and then each entry_horse link with its horse, one query per row. An entry whose
     * show is missing or whose event dates fail to parse is left out.
     */
    public ArrayList<UserEntry> getMyEntries() {
        ArrayList<UserEntry> myEntries = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return myEntries;
        }

        long entryID;
        long eventID;
        long showID;
        UserEntry entry;
        Event event;
        Show show;
        long horseID;
        int status;
        Horse horse;

        Cursor cEntry = db.rawQuery("SELECT id, event_id FROM entry", null);

        if (cEntry.moveToFirst()) {
            do {

                entryID = cEntry.getLong(0);
                eventID = cEntry.getLong(1);

                // Same columns as in getEventsForShow plus show_id, which moves
                // hasDraftScheduleWithCovidPolicy to index 13.
                Cursor cEvent = db.rawQuery("SELECT id, typeCode, code, codeComplement, startDate, endDate, discipline, category, isOfficial, isIndoor, status, hasDraftSchedule, show_id, hasDraftScheduleWithCovidPolicy FROM event WHERE id = " + eventID, null);

                if (cEvent != null) {
                    cEvent.moveToFirst();

                    // Index 12 is show_id, the link used to load the parent show.
                    showID = cEvent.getLong(12);

                    show = selectShow(showID, db);
                    if (show == null) {
                        // The continue statements here and in the catch below skip the entry
                        // and close cEvent first.
                        cEvent.close();
                        continue;
                    }

                    try {
                        event = new Event(show);
                        event.setTypeCode(cEvent.getString(1));
                        event.setCode(cEvent.getString(2));
                        event.setCodeComplement(cEvent.getString(3));
                        event.setStartDate(cEvent.getString(4) == null ? null : dateFormat.parse(cEvent.getString(4)));
                        event.setEndDate(cEvent.getString(5) == null ? null : dateFormat.parse(cEvent.getString(5)));
                        event.setDiscipline(cEvent.getInt(6));
                        event.setCategory(cEvent.getString(7));
                        event.setOfficial(cEvent.getInt(8) == 1);
                        event.setIndoor(cEvent.getInt(9) == 1);
                        event.setStatus(cEvent.getInt(10));
                        event.setDraftSchedule(cEvent.getInt(11) == 1);
                        event.setDraftScheduleWithCovidPolicy(cEvent.getInt(13) == 1);
                    } catch (ParseException e) {
                        cEvent.close();
                        continue;
                    }

                    cEvent.close();

                    entry = new UserEntry(event);

                    Cursor cEntryHorse = db.rawQuery("SELECT horse_id, status FROM entry_horse WHERE entry_id = " + entryID, null);

                    if (cEntryHorse != null) {
                        if (cEntryHorse.moveToFirst()) {
                            do {
                                horseID = cEntryHorse.getLong(0);
                                status = cEntryHorse.getInt(1);

                                Cursor cHorse = db.rawQuery("SELECT name, feiId FROM horse WHERE id = " + horseID, null);
                                if (cHorse != null) {
                                    cHorse.moveToFirst();
                                    horse = new Horse(cHorse.getString(0), cHorse.getString(1));
                                    // A horse row with a null name is read back as a slot rather
                                    // than a named horse.
                                    horse.isSlot = cHorse.isNull(0);
                                    entry.addEntryHorse(new EntryHorse(horse, status, entry));

                                    cHorse.close();
                                }

                            } while (cEntryHorse.moveToNext());
                        }

                        cEntryHorse.close();
                        // The entry is added after its horses are loaded, including when it has
                        // none.
                        myEntries.add(entry);
                    }
                }

            } while (cEntry.moveToNext());
        }


        cEntry.close();

        return myEntries;
    }

    /**
     * Reads one show by id, including showUid, and returns null when no row has that id. A date
     * that fails to parse is only logged: the show is still returned, keeping the fields set
     * before the failing date.
     */
    private Show selectShow(long showID, SQLiteDatabase db) {
        Cursor cShow = db.rawQuery("SELECT id, venue, noc, startDate, endDate, discipline, showUid FROM show WHERE id = " + showID, null);

        if (!cShow.moveToFirst()) {
            return null;
        }

        Show show = new Show();

        try {
            show.setVenue(cShow.getString(1));
            show.setNOC(cShow.getString(2));
            show.setStartDate(cShow.getString(3) == null ? null : dateFormat.parse(cShow.getString(3)));
            show.setEndDate(cShow.getString(4) == null ? null : dateFormat.parse(cShow.getString(4)));
            show.setDiscipline(cShow.getInt(5));
            show.setShowUid(cShow.getInt(6));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        cShow.close();

        return show;
    }

    /**
     * Runs synchronously on the caller's thread. Since entry is emptied first, the subquery in the
     * event delete is empty by then, so every user = 1 event is removed. Shows left without any
     * event go last, while calendar rows stay.
     */
    public void clearMyEntries() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }

        String[] queries = {"DELETE FROM entry", "DELETE FROM entry_horse", "DELETE FROM horse", "DELETE FROM event WHERE user = 1 AND id NOT IN (SELECT id FROM entry)", "DELETE FROM show WHERE id NOT IN (SELECT show_id FROM event)"};

        for (String query : queries) {
            db.execSQL(query);
        }
    }

    private void clearEventsShow() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }

        // Deleting every competition clears only calendar data, because saveMyEntries never
        // inserts competitions. The last query removes shows orphaned by the deleted events but
        // keeps the shows of user events.
        String[] queries = {"DELETE FROM competition", "DELETE FROM event WHERE user = 0", "DELETE FROM show WHERE id NOT IN (SELECT show_id FROM event)"};

        for (String query : queries) {
            db.execSQL(query);
        }
    }


    /**
     * Always inserts a new row, without looking for an existing show, and returns its id or -1 as
     * SQLiteDatabase.insert does.
     */
    private long insertShow(Show show, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("venue", show.getVenue());
        cv.put("noc", show.getNOC());
        cv.put("startDate", show.getStartDate() == null ? null : dateFormat.format(show.getStartDate()));
        cv.put("endDate", show.getEndDate() == null ? null : dateFormat.format(show.getEndDate()));
        cv.put("discipline", show.getDiscipline());
        cv.put("showUid", show.getShowUid());
        return db.insert("show", null, cv);
    }

    private long insertEvent(Event event, long showID, boolean myEntry, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("show_id", showID);
        cv.put("typeCode", event.getTypeCode());
        cv.put("code", event.getCode());
        cv.put("codeComplement", event.getCodeComplement());
        // Null dates stay NULL, and getEventsForShow and getMyEntries read NULL back as a null
        // Date.
        cv.put("startDate", event.getStartDate() == null ? null : dateFormat.format(event.getStartDate()));
        cv.put("endDate", event.getEndDate() == null ? null : dateFormat.format(event.getEndDate()));
        cv.put("discipline", event.getDiscipline());
        cv.put("category", event.getCategory());
        // Booleans are stored as 1 or 0, which the readers turn back into booleans by comparing
        // with 1.
        cv.put("isOfficial", event.isOfficial());
        cv.put("isIndoor", event.isIndoor());
        cv.put("status", event.getStatus());
        cv.put("hasDraftSchedule", event.hasDraftSchedule());
        cv.put("hasDraftScheduleWithCovidPolicy", event.hasDraftScheduleWithCovidPolicy());
        // user = 1 marks events stored along with the user's own entries
        cv.put("user", myEntry);
        return db.insert("event", null, cv);
    }

    private long insertCompetition(Competition competition, long eventID, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("event_id", eventID);
        cv.put("ruleCode", competition.getRuleCode());
        cv.put("name", competition.getName());
        cv.put("code", competition.getCode());
        cv.put("startDate", competition.getStartDate() == null ? null : dateFormat.format(competition.getStartDate()));
        cv.put("isIndividual", competition.isIndividual());
        cv.put("isTeam", competition.isTeam());
        cv.put("organizerCode", competition.getOrganizerCode());
        cv.put("prizeMoney", competition.getPrizeMoney());
        return db.insert("competition", null, cv);
    }

    private long insertEntry(long eventID, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("event_id", eventID);
        return db.insert("entry", null, cv);
    }

    private long insertHorse(Horse horse, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("name", horse.getName());
        cv.put("feiId", horse.getFeiId());
        return db.insert("horse", null, cv);
    }

    private long insertEntryHorse(EntryHorse entryHorse, long horseID, long entryID, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("entry_id", entryID);
        cv.put("horse_id", horseID);
        cv.put("status", entryHorse.getStatus());
        return db.insert("entry_horse", null, cv);
    }

}
