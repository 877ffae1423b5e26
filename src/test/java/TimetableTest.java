/*
 * Checks the grid canvas: where its cursor starts from the clock, the arrow keys with wrap-around,
 * and the number keys that copy, paste and clear a cell. It also checks the About alert, and that
 * a saved schedule and Exit both carry over a restart in the same emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TimetableTest extends MidletTestCase {
	@Test
	public void startShowsTheGridAtNowAndLoadsTheLastSchedule() throws Exception {
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK counts Monday as 2, so Monday is day 0, and hour index 0 is 8 o'clock.
		int day = now.get(Calendar.DAY_OF_WEEK) - 2, hour = now.get(Calendar.HOUR_OF_DAY) - 8;
		if(day < 0 || day > 4)
			day = 0;
		// After the last slot the cursor is expected on the next weekday; Saturday at 18:00 gives
		// day 5, which is reset to 0, then hour 10 moves it to 1, Tuesday.
		if(hour > 9)
			day = (day + 1) % 5;
		assertEquals(day, canvas.getDayIndex());
		// Hours before 8 or past the last slot start at index 0.
		assertEquals(hour < 0 || hour > 9 ? 0 : hour, canvas.getHourIndex());

		place(new Course(Course.TYPE_LECTURE, "Math", "Ann", "A1"), 2, 3);
		app.setScheduleName("Week");
		ScheduleStorage.saveSchedule(app);
		// Marks Week as the last saved name, which restart is expected to load.
		ScheduleStorage.setSavedName("Week");
		restart();
		assertEquals("Week", app.getScheduleName());
		assertEquals("Math", ((Course) app.getCell(2, 3).elementAt(0)).getName());
	}

	@Test
	public void arrowsMoveTheCursorWithWrapAroundAndNineGoesBackToNow() throws Exception {
		int nowDay = canvas.getDayIndex(), nowHour = canvas.getHourIndex();
		canvas.setDayIndex(4);
		canvas.setHourIndex(9);
		// From the last cell, RIGHT wraps to Monday and DOWN wraps to the first hour.
		key(canvas.getKeyCode(Canvas.RIGHT));
		key(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(0, canvas.getDayIndex());
		assertEquals(0, canvas.getHourIndex());
		key(canvas.getKeyCode(Canvas.LEFT));
		key(canvas.getKeyCode(Canvas.UP));
		// LEFT wraps Monday back to Friday, and two UPs from hour 0 wrap to 9 and then reach 8.
		key(canvas.getKeyCode(Canvas.UP));
		assertEquals(4, canvas.getDayIndex());
		assertEquals(8, canvas.getHourIndex());
		key(Canvas.KEY_NUM9);
		assertEquals(nowDay, canvas.getDayIndex());
		assertEquals(nowHour, canvas.getHourIndex());
	}

	@Test
	public void oneCopiesThreePastesStarClears() throws Exception {
		Course math = place(new Course(Course.TYPE_LECTURE, "Math", "Ann", "A1"), 0, 0);
		Course lab = place(new Course(Course.TYPE_PRACTICE, "Lab", "Bob", "B2"), 0, 0);
		canvas.setDayIndex(1);
		// With nothing copied yet, pasting leaves the cell empty.
		key(Canvas.KEY_NUM3);
		assertEquals(0, app.getCell(1, 0).size());

		canvas.setDayIndex(0);
		canvas.setHourIndex(0);
		key(Canvas.KEY_NUM1);
		// Star empties the cell, yet the copy taken just before survives, so 3 then pastes both
		// courses, in order and as the same objects.
		key(Canvas.KEY_STAR);
		assertEquals(0, app.getCell(0, 0).size());
		canvas.setDayIndex(3);
		canvas.setHourIndex(5);
		key(Canvas.KEY_NUM3);
		assertEquals(2, app.getCell(3, 5).size());
		assertSame(math, app.getCell(3, 5).elementAt(0));
		assertSame(lab, app.getCell(3, 5).elementAt(1));
	}

	@Test
	public void aboutNamesTheMidletAndTheKeys() throws Exception {
		command("About");
		Alert about = (Alert) current();
		assertEquals("Lukkari 1.0", about.getTitle());
		assertTrue(about.getString().startsWith("Copyright 2003 Lukkari.\nKeys: 1:Copy"));
	}

	@Test
	public void exitSavesTheScheduleForTheNextStart() throws Exception {
		place(new Course(Course.TYPE_LECTURE, "Math", "Ann", "A1"), 0, 0);
		place(new Course(Course.TYPE_OTHER, "Gym", "Cid", "Hall"), 4, 9);
		app.setScheduleName("Spring");
		command("Exit");
		// Exit records the schedule's name as the saved one, and restart then loads it.
		assertEquals("Spring", ScheduleStorage.getSavedName());
		restart();
		assertEquals("Spring", app.getScheduleName());
		assertEquals("Math", ((Course) app.getCell(0, 0).elementAt(0)).getName());
		assertEquals("Gym", ((Course) app.getCell(4, 9).elementAt(0)).getName());
	}
}
