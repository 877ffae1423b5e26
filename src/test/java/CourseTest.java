/*
 * Drives the course screens as a user would, through MidletTestCase's key, command and select
 * helpers: the cell list that FIRE opens on the grid, the catalog list behind "Edit courses...",
 * and the course form that both lead to. Each test checks the screen on show and then the app's
 * catalog and cells, so list lines and stored courses must stay in step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class CourseTest extends MidletTestCase {
	private Course math, lab, gym;

	/**
	 * Math goes into the catalog and cell Monday 8, while Lab and Gym go into the catalog only, so
	 * the catalog reads Math, Lab, Gym.
	 */
	private void catalog() {
		math = place(new Course(Course.TYPE_LECTURE, "Math", "Ann", "A1"), 0, 0);
		lab = new Course(Course.TYPE_PRACTICE, "Lab", "Bob", "B2");
		gym = new Course(Course.TYPE_OTHER, "Gym", "Cid", "Hall");
		app.addCourse(lab);
		app.addCourse(gym);
	}

	private List list() {
		return (List) current();
	}

	@Test
	public void cellListAddsTheChosenCourseRemovesAndEdits() throws Exception {
		catalog();
		canvas.setDayIndex(0);
		canvas.setHourIndex(0);
		key(canvas.getKeyCode(Canvas.FIRE));
		assertEquals("Courses  Mon 8-9", list().getTitle());
		command("Add course...");
		assertEquals("Choose course", list().getTitle());
		// Of the three catalog courses, Math is already in the cell, and the chooser is expected
		// to offer only the other two, with Lab first.
		assertEquals(2, list().size());
		select(0);
		assertEquals(2, list().size());
		assertSame(lab, app.getCell(0, 0).elementAt(1));

		list().setSelectedIndex(0, true);
		command("Remove course");
		assertEquals(1, list().size());
		assertSame(lab, app.getCell(0, 0).elementAt(0));
		// Removing a course from a cell leaves the catalog as it was.
		assertEquals(3, app.getAllCourses().size());
		select(0);
		assertSame(lab, ((CourseForm) current()).getCourse());
	}

	@Test
	public void catalogAddsCopiesEditsAndRemovesEverywhere() throws Exception {
		command("Edit courses...");
		command("Add course...");
		((TextField) ((CourseForm) current()).get(1)).setString("Math");
		command("Cancel");
		assertEquals(0, list().size());
		command("Add course...");
		((TextField) ((CourseForm) current()).get(1)).setString("Math");
		command("OK");
		assertEquals(1, list().size());
		command("Add course...");
		((TextField) ((CourseForm) current()).get(1)).setString("Lab");
		command("OK");
		assertEquals(2, list().size());
		assertNotNull(list().getImage(1));
		Course copy = (Course) app.getAllCourses().elementAt(1);
		assertEquals("Lab", copy.getName());
		// The second course must be its own object.
		assertNotSame(app.getAllCourses().elementAt(0), copy);

		list().setSelectedIndex(1, true);
		command("Edit...");
		assertSame(copy, ((CourseForm) current()).getCourse());
		command("Cancel");
		place(copy, 1, 1);
		place(copy, 2, 2);
		list().setSelectedIndex(1, true);
		// Removing from the catalog also takes the course out of every cell that held it, here
		// (1,1) and (2,2).
		command("Remove course");
		assertEquals(1, list().size());
		assertEquals(0, app.getCell(1, 1).size() + app.getCell(2, 2).size());
	}

	@Test
	public void editorWritesOnOkClearsAndCancels() throws Exception {
		catalog();
		command("Edit courses...");
		select(0);
		CourseForm form = (CourseForm) current();
		assertEquals("Name", form.get(1).getLabel());
		assertEquals("Instructor", form.get(2).getLabel());
		assertEquals("Location", form.get(3).getLabel());
		assertEquals("Notes", form.get(4).getLabel());
		// Item 0 is the type choice group and items 1 to 5 follow in this order, which the indexes
		// below rely on.
		assertEquals("Color", form.get(5).getLabel());
		((ChoiceGroup) form.get(0)).setSelectedIndex(Course.TYPE_PRACTICE, true);
		((TextField) form.get(1)).setString("Algebra");
		((TextField) form.get(4)).setString("Exam in May");
		((ChoiceGroup) form.get(5)).setSelectedIndex(3, true);
		command("OK");
		assertEquals("Algebra", math.getName());
		assertEquals("Ann", math.getInstructor());
		assertEquals("Exam in May", math.getNotes());
		assertEquals(Course.TYPE_PRACTICE, math.getType());
		// Fields left alone keep their values, as the instructor shows, and the colour is the
		// chosen index, here 3.
		assertEquals(3, math.getColor());

		select(0);
		command("Clear");
		form = (CourseForm) current();
		for(int i = 1; i <= 4; i++)
			assertEquals("", ((TextField) form.get(i)).getString());
		// Cancel after Clear returns to the catalog list and leaves the course as it was before
		// clearing.
		command("Cancel");
		assertTrue(current() instanceof List);
		assertEquals("Algebra", math.getName());
		assertEquals("A1", math.getLocation());
	}
}
