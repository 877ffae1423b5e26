/*
 * Checks how schedules are saved, listed, opened, deleted and turned into text and back, partly
 * through the menu commands and partly through ScheduleStorage directly. fill builds one known
 * schedule, and assertFilled checks every field of it, including that the cells hold the catalog's
 * own Course objects. The same pair serves a save and load, a text round trip and an open. The
 * open test's first assertion expects no saved names at the start of a test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScheduleTest extends MidletTestCase {
	/** Two courses: Math alone on Monday 8, Lab then Math on Friday 17. */
	private void fill(String name) {
		// Clears first, so nothing from the starting schedule stays in the catalog or cells.
		app.clearAll();
		app.setScheduleName(name);
		Course math = place(new Course(Course.TYPE_LECTURE, "Math", "Ann", "A1"), 0, 0);
		math.setNotes("Exam in May");
		math.setColor(11);
		place(new Course(Course.TYPE_PRACTICE, "Lab", "Bob", "B2"), 4, 9);
		// Lab goes in first, so cell Friday 17 reads Lab, then Math.
		place(math, 4, 9);
	}

	private void assertFilled(String name) {
		assertEquals(name, app.getScheduleName());
		assertEquals(2, app.getAllCourses().size());
		Course first = (Course) app.getAllCourses().elementAt(0), second = (Course) app.getAllCourses().elementAt(1);
		// Joins the fields with bars so that one assertion reports them all; the last 0 and 1 are
		// Math's TYPE_LECTURE and Lab's TYPE_PRACTICE.
		assertEquals("Math|Ann|A1|Exam in May|11|0", first.getName() + "|" + first.getInstructor() + "|"
				+ first.getLocation() + "|" + first.getNotes() + "|" + first.getColor() + "|" + first.getType());
		assertEquals("Lab|Bob|B2|1", second.getName() + "|" + second.getInstructor() + "|" + second.getLocation() + "|" + second.getType());
		// After a load the cells must refer to the very Course objects of the catalog, not to
		// equal copies.
		assertSame(first, app.getCell(0, 0).elementAt(0));
		assertSame(second, app.getCell(4, 9).elementAt(0));
		assertSame(first, app.getCell(4, 9).elementAt(1));
		assertEquals(1, app.getCell(0, 0).size());
	}

	/** Opens the menu's list of saved names and selects the name given. */
	private List choose(String menu, String name) throws Exception {
		command(menu);
		List list = (List) current();
		// When no line matches, nothing is selected and the list stays on show; the list returned
		// is the one shown on opening, so its size counts the saved names either way.
		for(int i = 0; i < list.size(); i++)
			if(list.getString(i).equals(name))
				select(i);
		return list;
	}

	@Test
	public void saveStoresTheScheduleUnderItsName() throws Exception {
		fill("Spring");
		command("Save schedule...");
		// The save box starts out holding the current schedule name.
		assertEquals("Spring", ((TextBox) current()).getString());
		((TextBox) current()).setString("Autumn");
		command("OK");
		assertTrue(current() instanceof TimetableCanvas);
		command("Save schedule...");
		((TextBox) current()).setString("Spring");
		command("OK");
		app.clearAll();
		// Saving under a new name also renames the schedule, so loading Autumn gives a schedule
		// called Autumn with Spring's contents.
		assertTrue(ScheduleStorage.loadSchedule(app, "Autumn"));
		assertFilled("Autumn");
		assertEquals(2, ScheduleStorage.listScheduleNames().length);
	}

	@Test
	public void openLoadsTheChosenScheduleAndKeepsTheOldOneOnFailure() throws Exception {
		assertEquals(0, choose("Open schedule...", "Spring").size());
		command("Back");
		fill("Spring");
		ScheduleStorage.saveSchedule(app);
		app.clearAll();
		app.setScheduleName("Autumn");
		place(new Course(), 2, 2);
		ScheduleStorage.saveSchedule(app);
		ScheduleStorage.setSavedName("Autumn");
		// An empty record store shows up as a saved name but cannot be loaded.
		RecordStore.openRecordStore("Empty", true).closeRecordStore();

		// Spring, Autumn and Empty make three names; opening Empty fails, and the grid must come
		// back with Autumn and its course kept.
		assertEquals(3, choose("Open schedule...", "Empty").size());
		assertTrue(current() instanceof TimetableCanvas);
		assertEquals("Autumn", app.getScheduleName());
		assertEquals(1, app.getCell(2, 2).size());

		choose("Open schedule...", "Spring");
		assertFilled("Spring");
	}

	@Test
	public void deleteRemovesTheChosenSchedule() throws Exception {
		fill("Spring");
		ScheduleStorage.saveSchedule(app);
		app.setScheduleName("Autumn");
		ScheduleStorage.saveSchedule(app);
		choose("Delete schedule...", "Autumn");
		assertEquals("Spring", ScheduleStorage.listScheduleNames()[0]);
		assertEquals(1, ScheduleStorage.listScheduleNames().length);
	}

	@Test
	public void editedSourceCodeIsReadBack() throws Exception {
		fill("Spring");
		command("Edit source code...");
		TextBox box = (TextBox) current();
		// A header line comes first, then n; with the name, then a c; line for each course giving
		// type, colour, name, instructor, location and notes, as Math's 0 and 11 show.
		assertTrue(box.getString().startsWith("lukkari;1.0\nn;Spring\nc;0;11;Math;Ann;A1;Exam in May\n"));
		// CRLF line ends are read too; this s line must put course 0, Gym, into cells (0,0) and
		// (4,0).
		box.setString("lukkari;1.0\r\nn;Edited\r\nc;1;2;Gym;Cid;Hall;\r\ns;0;0;;;;0");
		command("OK");
		assertEquals("Edited", app.getScheduleName());
		assertEquals("Gym", ((Course) app.getAllCourses().elementAt(0)).getName());
		assertEquals(1, app.getCell(0, 0).size());
		assertEquals(1, app.getCell(4, 0).size());

		// 120 long courses make a long text, yet the last course and the s line after it must
		// still appear, with empty notes and colour 0.
		for(int i = 0; i < 120; i++)
			app.addCourse(new Course(Course.TYPE_LECTURE, "Linear algebra " + i, "Ann Smith", "Hall " + i));
		command("Edit source code...");
		assertTrue(((TextBox) current()).getString().contains("\nc;0;0;Linear algebra 119;Ann Smith;Hall 119;\ns;0;0;"));
	}

	@Test
	public void textFormatKeepsCoursesAndCellsAndSkipsWhatIsOutOfRange() throws Exception {
		fill("Spring");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ScheduleStorage.writeSchedule(app, text);
		assertTrue(ScheduleStorage.readSchedule(app, new ByteArrayInputStream(text.toByteArray())));
		assertFilled("Spring");

		// No header or name line is needed here. Type 7 falls back to TYPE_LECTURE and colour 12
		// to 0, a non-numeric type drops its course, and period 10 is skipped. Of the list 0,5,0,
		// one course is expected to remain in cell (0,1).
		String bad = "c;7;12;Odd;;;\nc;x;0;Skipped;;;\ns;10;0;;;;\ns;1;0,5,0;;;;\ns;2;0;;;;\n";
		assertTrue(ScheduleStorage.readSchedule(app, new ByteArrayInputStream(bad.getBytes())));
		assertEquals(1, app.getAllCourses().size());
		Course odd = (Course) app.getAllCourses().elementAt(0);
		assertEquals(Course.TYPE_LECTURE, odd.getType());
		assertEquals(0, odd.getColor());
		assertEquals(1, app.getCell(0, 1).size());
		assertEquals(1, app.getCell(0, 2).size());
		// Reading replaces the old cells, so fill's Friday 17 entries must be gone.
		for(int d = 0; d < 5; d++)
			assertEquals(0, app.getCell(d, 9).size());
	}
}
