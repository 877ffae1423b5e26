import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

public class ServerTest extends MidletTestCase {
	private ScheduleServer server;

	@After
	public void stopServer() throws Exception {
		// Closing the server socket ends its accept loop.
		if(server != null)
			server.stop();
	}

	private void enterUrl(String menu, String url) throws Exception {
		command(menu);
		((TextBox) current()).setString(url);
		command("OK");
	}

	@Test
	public void uploadThenDownloadBringsTheScheduleBack() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reads back.
		server = new ScheduleServer(0);
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		place(new Course(Course.TYPE_LECTURE, "Math", "Ann", "A1"), 0, 0);
		// place returns its course, so Lab goes into Monday 8 after Math and into Friday 17 as
		// well.
		place(place(new Course(Course.TYPE_PRACTICE, "Lab", "Bob", "B2"), 0, 0), 4, 9);
		app.setScheduleName("Week");

		enterUrl("Upload schedule...", base);
		assertTrue(current() instanceof TimetableCanvas);
		// Clears first, so that what is seen after the download can only have come from the
		// server.
		app.clearAll();
		enterUrl("Download schedule...", base + "Week");
		assertTrue(current() instanceof TimetableCanvas);

		assertEquals(2, app.getAllCourses().size());
		assertEquals("Math", ((Course) app.getCell(0, 0).elementAt(0)).getName());
		assertEquals("Lab", ((Course) app.getCell(0, 0).elementAt(1)).getName());
		assertEquals("Lab", ((Course) app.getCell(4, 9).elementAt(0)).getName());
		// Each box keeps the last URL entered into it.
		command("Upload schedule...");
		assertEquals(base, ((TextBox) current()).getString());
		command("Back");
		command("Download schedule...");
		assertEquals(base + "Week", ((TextBox) current()).getString());
	}

	@Test
	public void unreachableServerKeepsTheScheduleAndShowsTheUrl() throws Exception {
		// Opening and then closing a socket leaves a port where connections should be refused.
		ServerSocket free = new ServerSocket(0);
		String url = "http://127.0.0.1:" + free.getLocalPort() + "/Week";
		free.close();
		place(new Course(Course.TYPE_LECTURE, "Math", "Ann", "A1"), 1, 1);
		enterUrl("Download schedule...", url);
		assertEquals("Unable to download the schedule from " + url, ((Alert) current()).getString());
		assertEquals("Math", ((Course) app.getCell(1, 1).elementAt(0)).getName());
		// A failed download does not make its URL the default.
		assertEquals("http://", ScheduleStorage.getDefaultUrl());
		// Puts the grid back on show in place of the alert so that its menu commands can be fired.
		onEventThread(() -> Display.getDisplay(app).setCurrent(canvas));
		enterUrl("Upload schedule...", url);
		assertEquals("Unable to save the schedule to " + url, ((Alert) current()).getString());
	}
}
