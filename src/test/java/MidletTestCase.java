import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, as the phone would, and works it through
 * the canvas's keys and commands on the emulator's event thread, as a user would.
 */
public abstract class MidletTestCase {
	protected Lukkari app;
	protected TimetableCanvas canvas;

	@Before
	public void start() throws Exception {
		// Ends the last test's MIDlet now, so that it saves into its own emulator's record stores.
		MIDlet last = MIDletBridge.getCurrentMIDlet();
		if(last != null && MIDletBridge.getMIDletContext(last) != null)
			MIDletBridge.getMIDletAccess(last).destroyApp(true);
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Lukkari",
				"--propertiesjad", "src/main/jad/Lukkari.jad"});
		started(null);
	}

	/** Starts the MIDlet again in the same emulator, so with the same record stores. */
	protected void restart() throws Exception {
		Lukkari old = app;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started(old);
	}

	private void started(Lukkari old) throws Exception {
		for(int i = 0; i < 250; i++) {
			if(MIDletBridge.getCurrentMIDlet() instanceof Lukkari && MIDletBridge.getCurrentMIDlet() != old) {
				app = (Lukkari) MIDletBridge.getCurrentMIDlet();
				if(Display.getDisplay(app).getCurrent() instanceof TimetableCanvas) {
					canvas = (TimetableCanvas) Display.getDisplay(app).getCurrent();
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not show its grid");
	}

	/** Runs the action on the event thread, then waits for the screens it set to be shown. */
	protected void onEventThread(Runnable action) throws Exception {
		Display display = Display.getDisplay(app);
		awaitSerially(display, action);
		if(MIDletBridge.getMIDletContext(app) != null)
			awaitSerially(display, () -> {});
	}

	private static void awaitSerially(Display display, Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		if(!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("the event thread did not answer");
	}

	/** Puts the course into the catalog and at the end of the cell. */
	protected Course place(Course course, int day, int period) {
		app.addCourse(course);
		Vector cell = new Vector();
		for(Enumeration e = app.getCell(day, period).elements(); e.hasMoreElements();)
			cell.addElement(e.nextElement());
		cell.addElement(course);
		app.setCell(day, period, cell);
		return course;
	}

	protected Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	protected void key(int keyCode) throws Exception {
		onEventThread(() -> canvas.keyPressed(keyCode));
	}

	/** Fires the command labelled so on the screen on show, as its soft key would. */
	protected void command(String label) throws Exception {
		Displayable d = current();
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for(Enumeration e = ((Vector) getCommands.invoke(d)).elements(); e.hasMoreElements();) {
			Command c = (Command) e.nextElement();
			if(c.getLabel().equals(label)) {
				onEventThread(() -> canvas.commandAction(c, d));
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Selects a line of the list on show. */
	protected void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		onEventThread(() -> canvas.commandAction(List.SELECT_COMMAND, list));
	}
}
