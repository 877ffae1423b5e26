import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The base MIDLet class.
 */
public class Lukkari extends MIDlet {
	/**
	 * Grid size used by every loop over the timetable and by the saved record format. Changing
	 * days or periods makes schedules saved with the old sizes load wrongly.
	 */
	private static final int days = 5;
	private static final int periods = 10;
	private static final int startHour = 8;
	
	/**
	 * Built when the class is initialised. It must hold exactly `days` entries, because getDayName
	 * indexes it with any day below `days`.
	 */
	private static final String[] dayNames = {
		Strings.getString(Strings.MON),
		Strings.getString(Strings.TUE),
		Strings.getString(Strings.WED),
		Strings.getString(Strings.THU),
		Strings.getString(Strings.FRI)
	};
	
	private TimetableCanvas canvas;
	
	/**
	 * Lets startApp run again after a pause without reloading the schedule or building a new
	 * canvas.
	 */
	private boolean started;
	/**
	 * Cells stay null until clearAll fills them. setCell, removeCourse and saving all assume every
	 * cell is a Vector.
	 */
	private Vector[][] courseGrid = new Vector[days][periods];
	private Vector courses = new Vector();
	
	/**
	 * Read from the record store when the object is built. It is "Lukkari" if no name has been
	 * saved.
	 */
	private String scheduleName = ScheduleStorage.getSavedName();
	
	public Lukkari() {
		started = false;
		canvas = null;
	}
	
	protected void startApp() {
		if(!started) {
			// Fills the cells first, so the grid is usable even when no saved schedule exists and
			// loadSchedule returns false.
			clearAll();
			
			ScheduleStorage.loadSchedule(this, getScheduleName());
			
			canvas = new TimetableCanvas(this);
			
			started = true;
		}
		
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected void destroyApp(boolean unconditional) {
		if(started) {
			canvas = null;
			ScheduleStorage.setSavedName(getScheduleName());
			ScheduleStorage.saveSchedule(this);
			
			courses.removeAllElements();
			for(int d = 0; d < days; ++d)
				for(int p = 0; p < periods; ++p)
					courseGrid[d][p] = null;
			
			started = false;
		}
	}
	
	protected void pauseApp() {
		
	}
	

	static public int getDays() {
		return days;
	}

	static public int getPeriods() {
		return periods;
	}

	static public int getStartHour() {
		return startHour;
	}

	/**
	 * Returns the courses assigned to timetable grid.
	 * @return courses or null on error (the indexes are out of the range).
	 */
	public Vector getCell(int day, int period) {
		if(day >= 0 && day < days && period >= 0 && period < periods)
			return courseGrid[day][period];
		else
			return null;
	}
	
	/**
	 * Sets all courses on a single timetable grid.
	 * @param lessons Vector of {@link Course} objects.
	 */
	public void setCell(int day, int period, Vector lessons) {
		// Passing a cell's own Vector would otherwise empty it before it is copied.
		if(lessons == courseGrid[day][period])
			return;
		
		Enumeration iter = lessons.elements();
		
		// Indexes are not range-checked here, unlike getCell. Callers must pass 0..days-1 and
		// 0..periods-1.
		courseGrid[day][period].removeAllElements();
		
		while(iter.hasMoreElements()) {
			Course lesson = (Course)iter.nextElement();
			// Only courses in the course list are placed; any others are dropped.
			if(courses.indexOf(lesson) >= 0)
				courseGrid[day][period].addElement(lesson);
		}
	}
	
	/**
	 * Resets everything.
	 */
	public void clearAll() {
		courses.removeAllElements();
		for(int d = 0; d < days; ++d)
			for(int p = 0; p < periods; ++p)
				courseGrid[d][p] = new Vector();
	}
	
	/**
	 * Returns all NON-DELETED lessons as a new copy vector. List doesn't include deleted courses even though those are present on timetable grid elsewhere.
	 */
	public Vector getAllCourses() {
		// A new Vector, so callers can change the list without touching `courses`. The Course
		// objects themselves are shared.
		Vector result = new Vector();
		Enumeration iter = courses.elements();
		while(iter.hasMoreElements())
			result.addElement(iter.nextElement());
		return result;
	}
	
	/**
	 * Adds a course to the courses list. If the course has already been added, does nothing.
	 */
	public void addCourse(Course lesson) {
		// Course does not override equals, so duplicates are detected by identity. Two
		// equal-looking courses are both kept.
		if(courses.indexOf(lesson) == -1)
			courses.addElement(lesson);
	}
	
	/**
	 * Permanently deletes a course. The course is eliminated from timetable grid.
	 */
	public void removeCourse(Course lesson) {
		courses.removeElement(lesson);
		for(int d = 0; d < days; ++d)
			for(int p = 0; p < periods; ++p)
				courseGrid[d][p].removeElement(lesson);
	}
	
	/**
	 * Returns name for a given day.
	 * @return day name or null if the day is out of the range.
	 */
	public String getDayName(int day) {
		if(day >= 0 && day < days)
			return dayNames[day];
		else
			return null;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}
}
