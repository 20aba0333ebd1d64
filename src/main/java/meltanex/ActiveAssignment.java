/*
 * Holds the journal entries of one assignment for one student, each keyed by the pair of lesson id
 * and info id, and turns them into a progress update message. Each entry text is a JSON object
 * whose "procent" field is read as an integer. calcTotalPercent sums these values and divides by
 * answersCount, which must be set to get a non-zero result. getUpdateMessage writes the percent
 * and ids into one shared inner JSON object and returns the same wrapper each time, so earlier
 * references also see later updates.
 */
package meltanex;

import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Class describing currently active assignment which stores in storage
 */
public class ActiveAssignment {
	private ArrayList<JournalEntry> journalEntries;
	
	private int assId;
	private int studentId;
	private int teacherId;
	private int groupId;
	private int assToUserId;
	private int answersCount;
	
	private MultiServerProtocol protocol;
	private JSONObject message;
	/**
	 * Wrapper whose single key holds the inner message; both objects are built once in the
	 * constructor and then reused.
	 */
	private JSONObject lessonStateChangedMessage = new JSONObject();
	
	// ключи JSON сообщений
	private static final String MESSAGE = "message";
	private static final String PERCENT = "percent";
	private static final String ASS_ID = "assId";
	private static final String STUDENT_ID = "studentId";
	private static final String GROUP_ID = "groupId";
	private static final String ASS_STATUS_MESSAGE = "assStatusUpdateMessage";
	private static final String UPDATE = "update";
	
	private static final String DEFAULT_PERCENT = "0";
	private static final String EMPTY_ENTRY = "";
	
	// parser to decode json entries
	private final JSONParser parser = new JSONParser();
	
	/** 
	 * ArrayList параллельных массивов идентификаторов lessonId и infoId
	 */
	public ActiveAssignment(
			ArrayList<String> lessonIds, 
			ArrayList<String> infoIds,
			MultiServerProtocol protocol
			) {
		this.journalEntries = new ArrayList<JournalEntry>();
		this.protocol = protocol;
		if (lessonIds != null) {
			for (int i = 0; i < lessonIds.size(); i++) {
				// lessonIds and infoIds are parallel lists, so infoIds must be at least as long as
				// lessonIds. Entries start empty and add nothing to the percent until filled.
				journalEntries.add(new JournalEntry(lessonIds.get(i), infoIds.get(i), EMPTY_ENTRY));
			}			
		}
		
		// create update message
		message = new JSONObject();
		// set constants
		message.put(MESSAGE, UPDATE);
		// default percent on start is zero
		message.put(PERCENT, DEFAULT_PERCENT);
		// At construction these ids are still 0; getUpdateMessage overwrites them with the current
		// values.
		message.put(ASS_ID, assId);
		message.put(STUDENT_ID, studentId);
		message.put(GROUP_ID, groupId);
		lessonStateChangedMessage.put(ASS_STATUS_MESSAGE, message);
	}
	
	public void putJournalEntry(String id, String infoId, String entry) {
		if (journalEntries != null) {
			// An existing lesson/info pair gets its text replaced rather than a duplicate entry.
			int index = getEntryIndex(id, infoId);
			if (index == -1) {
				journalEntries.add(new JournalEntry(id, infoId, entry));				
			} else {
				journalEntries.get(index).setEntry(entry);
			}
		}
	}
	
	public int getEntryIndex(String id, String infoId) {
		int result = -1;
		for (int i = 0; i < journalEntries.size(); i++) {
			JournalEntry je = journalEntries.get(i);
			Log.trace("seraching Ent: " + je);
			// Linear search; the first entry whose two ids both match wins.
			if (je.getLessonId().equals(id) && je.getInfoId().equals(infoId)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	public int getAssId() {
		return assId;
	}
	
	public void setAssId(int assId) {
		this.assId = assId;
	}
	
	public int getStudentId() {
		return studentId;
	}
	
	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}
	
	public int getTeacherId() {
		return teacherId;
	}
	
	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}
	
	public int getGroupId() {
		return groupId;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public int getAssToUserId() {
		return assToUserId;
	}
	
	public void setAssToUserId(int assToUserId) {
		this.assToUserId = assToUserId;
	}
	
	public int getAnswersCount() {
		return answersCount;
	}
	
	public void setAnswersCount(int answersCount) {
		this.answersCount = answersCount;
	}
	
	public ArrayList<JournalEntry> getJournalEntries() {
		return journalEntries;
	}
	
	public int calcTotalPercent() {
		int total = 0;
		Log.trace("total: " + total);
		for (JournalEntry entry : journalEntries) {
			String stringEntry = entry.getEntry();
			Log.trace("\tentry: " + stringEntry);
			// Null or empty entries are skipped, but the divisor stays answersCount whatever the
			// number of entries.
			if (stringEntry != null && !stringEntry.isEmpty()) {
				total += getPercent(stringEntry);
				Log.trace("\ttotal: " + total);
			}
		}
		// избегаем деления на ноль
		if (answersCount == 0) {
			return 0;
		}
		Log.trace("ans count: " + answersCount);
		// Integer division truncates: entries of 100, 50 and 0 give 150 / 3 = 50 with answersCount
		// 3, and 150 / 4 = 37 with answersCount 4.
		total /= answersCount;
		Log.trace("TOT: " + total);
		return total;
	}
	
	private int getPercent(String entry) {
		JSONObject obj = null;
		try {
			// Unparseable text counts as 0. The text must be a JSON object, since the cast fails
			// for other JSON values.
			obj = (JSONObject) parser.parse(entry);
		} catch (ParseException e) {
			return 0;
		}
		String percentString = obj.get("procent") == null ? null : obj.get("procent").toString();
		if (percentString != null && !percentString.isEmpty()) {
			int percent = 0;
			try {
				// Drops everything from the first dot, so "87.5" becomes 87. Non-numeric text such
				// as "abc" gives 0.
				percent = Integer.valueOf(percentString.replaceAll("\\..*", ""));
			} catch (NumberFormatException e) {
				return 0;
			}
			obj.clear();
			obj = null;
			return percent;
		} else {
			return 0;
		}
	}
	
	/**
	 * DEBUG
	 */
	public void showActiveAssignmentData() {
	}
	
	public JSONObject getUpdateMessage() {
		int totalPercent = calcTotalPercent();
		// The percent is written here as an Integer, replacing the string "0" put in by the
		// constructor.
		message.put(PERCENT, totalPercent);
		message.put(ASS_ID, assId);
		message.put(STUDENT_ID, studentId);
		message.put(GROUP_ID, groupId);
		// Returns the wrapper rather than the inner message; both are the same instances on every
		// call.
		return lessonStateChangedMessage;
	}
	
	/**
	 * Non-static inner class, so each entry needs an enclosing ActiveAssignment instance to be
	 * created.
	 */
	public class JournalEntry {
		private String lessonId;
		private String infoId;
		private String entry;
		
		public JournalEntry(String lessonId, String infoId, String entry) {
			this.lessonId = lessonId;
			this.infoId = infoId;
			this.entry = entry;
		}

		public String getLessonId() {
			return lessonId;
		}

		public void setLessonId(String lessonId) {
			this.lessonId = lessonId;
		}

		public String getInfoId() {
			return infoId;
		}

		public void setInfoId(String infoId) {
			this.infoId = infoId;
		}

		public String getEntry() {
			return entry;
		}

		public void setEntry(String entry) {
			this.entry = entry;
		}
		
		@Override
		public String toString() {
			return String.format("id: %s  infoId: %s  entry: %s", lessonId, infoId, entry);
		}
	}
}
