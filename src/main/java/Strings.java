/**
 * Contains all user interface strings.
 */
class Strings {
	// Strings:
	public static final int EXIT = 0;
	/**
	 * Each constant is the position of its text in STRINGS, counting up from EXIT at 0 without
	 * gaps.
	 */
	public static final int BACK = 1;
	public static final int CANCEL = 2;
	public static final int OK = 3;
	public static final int CHOOSE = 4;
	public static final int ADD_COURSE = 5;
	public static final int REMOVE_COURSE = 6;
	public static final int EDIT_COURSES = 7;
	public static final int SAVE_SCHEDULE = 8;
	public static final int OPEN_SCHEDULE_ACTION = 9;
	public static final int DOWNLOAD_SCHEDULE = 10;
	public static final int UPLOAD_SCHEDULE = 11;
	public static final int DELETE_SCHEDULE = 12;
	public static final int EDIT = 13;
	public static final int ABOUT = 14;
	public static final int COURSES = 15;
	public static final int ALL_COURSES = 16;
	public static final int SCHEDULE_NAME = 17;
	public static final int CHOOSE_COURSE = 18;
	public static final int SCHEDULE_URL = 19;
	public static final int OPEN_SCHEDULE_TITLE = 20;
	/**
	 * The key help text is shown as one line, with pairs of a key and its action.
	 */
	public static final int KEYS_HELP = 21;
	public static final int ERROR = 22;
	public static final int SAVE_ERROR = 23;
	public static final int DOWNLOADING_SCHEDULE = 24;
	/**
	 * The texts of DOWNLOADING_FROM, DOWNLOAD_ERROR, UPLOADING_TO and UPLOAD_ERROR end in a space,
	 * so a URL can be appended straight after them.
	 */
	public static final int DOWNLOADING_FROM = 25;
	public static final int DOWNLOAD_ERROR = 26;
	public static final int UPLOADING_SCHEDULE = 27;
	public static final int UPLOADING_TO = 28;
	public static final int UPLOAD_ERROR = 29;
	public static final int EDIT_COURSE = 30;
	public static final int TYPE = 31;
	public static final int LECTURE = 32;
	public static final int PRACTICE = 33;
	public static final int OTHER = 34;
	public static final int NAME = 35;
	public static final int INSTRUCTOR = 36;
	public static final int LOCATION = 37;
	public static final int NOTES = 38;
	public static final int COLOR = 39;
	public static final int CLEAR = 40;
	/**
	 * MON to FRI fill the five day names in Lukkari; SAT and SUN are numbered but unused by its
	 * five-day grid.
	 */
	public static final int MON = 41;
	public static final int TUE = 42;
	public static final int WED = 43;
	public static final int THU = 44;
	public static final int FRI = 45;
	public static final int SAT = 46;
	public static final int SUN = 47;
	public static final int EDIT_SOURCE_CODE = 48;
	public static final int SOURCE_CODE = 49;
	public static final int PARSE_ERROR = 50;

	/**
	 * Indexed by the constants above, so the array order must match them; a new string is appended
	 * here together with a constant numbered 51.
	 */
	private static final String[] STRINGS = {
		"Exit",
		"Back",
		"Cancel",
		"OK",
		"Choose",
		"Add course...",
		"Remove course",
		"Edit courses...",
		"Save schedule...",
		"Open schedule...",
		"Download schedule...",
		"Upload schedule...",
		"Delete schedule...",
		"Edit...",
		"About",
		"Courses",
		"All courses",
		"Schedule name",
		"Choose course",
		"Schedule URL",
		"Open schedule",
		"Keys: 1:Copy, 3:Paste, *:Clear, 9:Next",
		"Error",
		"Unable to save the schedule.",
		"Downloading schedule",
		"Downloading the schedule from ",
		"Unable to download the schedule from ",
		"Uploading schedule",
		"Uploading the schedule to ",
		"Unable to save the schedule to ",
		"Edit course",
		"Type",
		"Lecture",
		"Practice",
		"Other",
		"Name",
		"Instructor",
		"Location",
		"Notes",
		"Color",
		"Clear",
		"Mon",
		"Tue",
		"Wed",
		"Thu",
		"Fri",
		"Sat",
		"Sun",
		"Edit source code...",
		"Source code",
		"Parse error while reading source code."
	};
	
	/**
	 * Returns the string that matches the constant item.
	 */
	public static String getString(int item) {
		// An item outside 0 to 50 throws ArrayIndexOutOfBoundsException; there is no fallback
		// text.
		return STRINGS[item];
	}

}
