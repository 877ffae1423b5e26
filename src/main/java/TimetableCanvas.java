/*
 * Draws a week grid of days by periods, each cell split into coloured strips for the courses
 * stored in it, and lets the user move a cursor cell with the arrow keys and edit what the cell
 * holds. A timer task moves the cursor to the current day and hour once a minute, unless a key was
 * pressed since the last tick, and then repaints. Menu commands open lists, text boxes, a course
 * form and alerts through pushScreen. pushScreen records the screen being left on a stack, so
 * goBack can return to it and refill it through populateScreen. commandAction decides what to do
 * by which screen sent the command. Import, download and source edits first write the schedule to
 * memory and read it back if loading fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The canvas where the timetable grid is displayed.
 */
public class TimetableCanvas extends Canvas implements CommandListener {
    private final boolean ready = false;
    /**
     * Runs the task scheduled in the constructor on its own thread, so resetToNow and
     * refreshSuspended are touched both from that thread and from the key handlers.
     */
    private Timer refreshTimer = new Timer();

    /** We use this to display the current time to the user. */
    private Calendar calendar = Calendar.getInstance();

    /** This is the schedule we're looking at or editing. */
    private Lukkari schedule = null;

    /**
     * This is the day of week the user is looking/working at.
     */
    private int dayIndex = 0;

    /**
     * This is the hour the user is looking/working at.
     */
    private int hourIndex = 0;

    /** This is the contents of the cell where the user is working at. */
    private Vector selectedLessons = null;

    /** For copy/paste. */
    private Vector clipboard = null;

    // Keeps the timer from resetting the cursor right after a key press.
    boolean refreshSuspended = false;

    // Lists for selecting courses to view/edit.
    private List addLessonList = null;
    // The courses addLessonList offers, in its order.
    private Vector addLessonCourses = null;
    /**
     * Lists the courses of the cursor cell in getCell order; the remove and select handlers index
     * the cell with the list's selected index.
     */
    private List lessonList = null;
    /**
     * Lists every course in getAllCourses order, which the remove, new and pick handlers rely on
     * when indexing.
     */
    private List catalogList = null;
    /**
     * Both importList and storageList show the stored schedule names, refilled by populateScreen
     * each time they are shown.
     */
    private List importList = null;
    private List storageList = null;

    // The form for editing course parameters.
    private CourseForm editForm = null;

    // The box where user enters schedule name.
    private TextBox nameBox = null;

    // For entering URL for import.
    private TextBox downloadBox = null;

    // For entering URL for export.
    private TextBox uploadBox = null;

    /**
     * Starts out holding the schedule text produced by ScheduleStorage.writeSchedule; OK parses
     * the edited text back into the schedule.
     */
    private TextBox sourceCodeBox = null;

    // Layout settings for the screen.
    private boolean compact = false;

    /**
     * Set by layoutCells; used for headers, tooltip text and all text measurements.
     */
    private Font normalFont = null;

    /**
     * Marks today's column header, course locations in the tooltip, the clock and the hour label.
     */
    private Font boldFont = null;

    /**
     * Height of the day-name row; the grid's first row starts this many pixels from the top.
     */
    private int headerHeight = 0;

    /**
     * Room for two tooltip lines plus one pixel each in the normal layout, zero in the compact
     * one.
     */
    private int footerHeight = 0;

    /**
     * Left column wide enough for a two-digit hour plus 2 pixels; zero in the compact layout.
     */
    private int labelWidth = 0;

    /**
     * Integer division leaves any remainder of the width unused at the right edge.
     */
    private int cellWidth = 0;

    /**
     * Integer division leaves any remainder of the height unused below the grid.
     */
    private int cellHeight = 0;

    /**
     * Gap in pixels between neighbouring cells; fills and strips start this far inside each cell.
     */
    private int cellMargin = 0;

    /**
     * Holds the screens to return to; pushScreen pushes the screen being left and goBack pops it.
     */
    private Stack screenStack = new Stack();

    /**
     * The screen last set by pushScreen or goBack, alerts aside. Display.getCurrent() still
     * returns the old screen until a setCurrent takes effect, after the command returns.
     */
    private Displayable shownScreen = this;

    // Last day and hour seen by refreshView.
    int lastDay = 0;

    /**
     * Together with lastDay, holds the clock values from the last full repaint that refreshView
     * triggered.
     */
    int lastHour = 0;

    // The menu items...
    private Command exitCommand = new Command(Strings.getString(Strings.EXIT), Command.EXIT, 1);

    private Command backCommand = new Command(Strings.getString(Strings.BACK), Command.BACK, 1);

    private Command cancelCommand = new Command(Strings.getString(Strings.CANCEL), Command.SCREEN, 1);

    /**
     * Shared by the course form and every text box; the grid reaches it through FIRE, and
     * commandAction tells the cases apart by the sending screen.
     */
    private Command okCommand = new Command(Strings.getString(Strings.OK), Command.STOP, 1);

    /**
     * Confirms a pick in addLessonList, handled the same as List.SELECT_COMMAND.
     */
    private Command addLessonCommand = new Command(Strings.getString(Strings.CHOOSE), Command.OK, 1);

    private Command newCommand = new Command(Strings.getString(Strings.ADD_COURSE), Command.SCREEN, 1);

    /**
     * Shared by lessonList and catalogList: from the first it takes a course out of the cursor
     * cell only, from the second out of the whole schedule.
     */
    private Command removeCommand = new Command(Strings.getString(Strings.REMOVE_COURSE), Command.SCREEN, 2);

    private Command coursesCommand = new Command(Strings.getString(Strings.EDIT_COURSES), Command.SCREEN, 3);

    private Command editNameCommand = new Command(Strings.getString(Strings.SAVE_SCHEDULE), Command.SCREEN, 4);

    private Command importCommand = new Command(Strings.getString(Strings.OPEN_SCHEDULE_ACTION), Command.SCREEN, 6);

    private Command downloadCommand = new Command(Strings.getString(Strings.DOWNLOAD_SCHEDULE), Command.SCREEN, 7);

    private Command uploadCommand = new Command(Strings.getString(Strings.UPLOAD_SCHEDULE), Command.SCREEN, 8);

    private Command sourceCodeCommand = new Command(Strings.getString(Strings.EDIT_SOURCE_CODE), Command.SCREEN, 9);

    private Command storageCommand = new Command(Strings.getString(Strings.DELETE_SCHEDULE), Command.SCREEN, 10);

    /**
     * Added only to catalogList, where it opens the form like selecting an item.
     */
    private Command pickCommand = new Command(Strings.getString(Strings.EDIT), Command.SCREEN, 11);

    private Command aboutCommand = new Command(Strings.getString(Strings.ABOUT), Command.SCREEN, 12);

    /**
     * Added only to the course form, where it calls clearFields.
     */
    private Command clearCommand = new Command(Strings.getString(Strings.CLEAR), Command.SCREEN, 13);

    /** An array of nice colors for courses. */
    public static final int[] lessonColors = { 0xFFAACCEE, 0xFFEEAACC, 0xFFCCEEAA, 0xFFEEEEAA, 0xFFEE0000, 0xFF00EE00, 0xFF0000EE, 0xFFEEEE00, 0xFFEE00EE,
            0xFF00EEEE, 0xFF444444, 0xFFEEEEEE, };

    /**
     * Creates an empty canvas
     */
    public TimetableCanvas(Lukkari midlet) {
        // Initialize
        schedule = midlet;
        // resetToNow reads getPeriods and getDays, so schedule must already be assigned here.
        resetToNow();
        // Cell sizes come from the canvas size at construction time; nothing else in this class
        // calls layoutCells again.
        layoutCells();
        // Fires at once and then every 60000 ms, so the clock and the current-cell marker move
        // each minute.
        refreshTimer.schedule(new TimerTask() {
            public void run() {
                // A key press since the last tick keeps the cursor where the user put it for this
                // one tick; clearing the flag afterwards means the following tick resets it again.
                if (!refreshSuspended) {
                    resetToNow();
                }
                repaint();
                refreshSuspended = false;
            }
        }, 0, 60000);
        // Setup menu
        addCommand(exitCommand);
        // Commands on the grid itself; okCommand is not added here and is reached only through
        // FIRE.
        addCommand(editNameCommand);
        addCommand(importCommand);
        addCommand(downloadCommand);
        addCommand(uploadCommand);
        addCommand(sourceCodeCommand);
        addCommand(coursesCommand);
        addCommand(storageCommand);
        addCommand(aboutCommand);
        setCommandListener(this);
    }

    /**
     * Sets the current position cursor to the current day and time.
     */
    public void resetToNow() {
        // A fresh Calendar also gives paint the current time for highlighting and the clock.
        calendar = Calendar.getInstance();
        // DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so subtracting 2 gives Monday 0 through
        // Saturday 5 and Sunday -1.
        dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 2; // Using Monday..Sunday
        // instead of Sunday..Saturday
        hourIndex = calendar.get(Calendar.HOUR_OF_DAY) - Lukkari.getStartHour();
        // Only Monday to Friday (0..4) are kept; for example Sunday gives -1 and Saturday gives 5,
        // and both move the cursor to column 0.
        if (dayIndex < 0 || dayIndex > 4) {
            dayIndex = 0;
        }
        // Before the first period the cursor stays on row 0 of today.
        if (hourIndex < 0) {
            hourIndex = 0;
        }
        // After the last period the cursor goes to the first period of the next day, wrapping to
        // day 0 past the last day; for example Friday evening with 5 days gives 4+1=5, which wraps
        // to 0.
        if (hourIndex > schedule.getPeriods() - 1) {
            hourIndex = 0;
            dayIndex++;
            if (dayIndex > schedule.getDays() - 1) {
                dayIndex = 0;
            }
        }
    }

    /**
     * @return The index of the currently selected day.
     */
    public int getDayIndex() {
        return dayIndex;
    }

    /**
     * @return The index of the currently selected hour.
     */
    public int getHourIndex() {
        return hourIndex;
    }

    /**
     * Sets the day of week to manipulate.
     */
    public void setDayIndex(int n) {
        // Java's % keeps the sign of the dividend, so -1 % 5 is -1; adding getDays turns it into
        // 4, and LEFT from the first day lands on the last.
        dayIndex = n % schedule.getDays();
        if (dayIndex < 0) {
            dayIndex += schedule.getDays();
        }
    }

    /**
     * Sets the hour to manipulate.
     */
    public void setHourIndex(int n) {
        // Same wrap for rows: UP from row 0 gives -1 % periods, which is then raised to the last
        // period.
        hourIndex = n % schedule.getPeriods();
        if (hourIndex < 0) {
            hourIndex += schedule.getPeriods();
        }
    }

    /**
     * Makes a color brighter or darker.
     */
    private static int adjustBrightness(int oldColor, int amount) {
        // Splits 0xRRGGBB into channels; any alpha byte above bit 23 is dropped.
        int red, green, blue;
        red = (oldColor >> 16) & 0xff;
        green = (oldColor >> 8) & 0xff;
        blue = oldColor & 0xff;
        // The same amount is added to each channel and each is clamped to 0..255 on its own; for
        // example 0xAACCEE plus 64 gives 170+64=234, 204+64=268 clamped to 255, and 238+64=302
        // clamped to 255, so 0xEAFFFF.
        red += amount;
        green += amount;
        blue += amount;
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        // Each channel is within 0..255 after clamping, so the shifted parts never overlap and the
        // additions act as a bitwise OR.
        return (red << 16) + (green << 8) + blue;
    }

    /**
     * Decides how to display the grid.
     */
    private void layoutCells() {
        int w = getWidth();
        int h = getHeight();
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Is this going to be a compact screen?
        if (h < 90) {
            compact = true;
        } else {
            compact = false;
        }
        if (!compact) {
            this.cellMargin = 1;
            this.headerHeight = normalFont.getHeight();
            this.footerHeight = 2 * (normalFont.getHeight() + 1);
            this.labelWidth = normalFont.stringWidth("99") + 2;
            // Example: width 176, labelWidth 12 and 5 days give (176-1-12)/5 = 163/5 = 32 pixels
            // per column.
            this.cellWidth = (w - cellMargin - labelWidth) / schedule.getDays();
            // Example: height 208, header 12, footer 26 and 10 periods give (208-1-38)/10 = 169/10
            // = 16 pixels per row.
            this.cellHeight = (h - cellMargin - (headerHeight + footerHeight)) / schedule.getPeriods();
        } else {
            this.cellMargin = 1;
            this.headerHeight = normalFont.getHeight();
            this.footerHeight = 0;
            this.labelWidth = 0;
            this.cellWidth = (w - cellMargin - labelWidth) / schedule.getDays();
            this.cellHeight = (h - cellMargin - (headerHeight + footerHeight)) / schedule.getPeriods();
        }
    }

    /**
     * Repaint cells that need to be updated.
     */
    protected void repaintCell(int i, int j) {
        // One extra pixel in each direction covers the outline drawRect draws on the cell's right
        // and bottom edges, which fall at x+cellWidth and y+cellHeight.
        repaint(labelWidth + i * cellWidth, headerHeight + j * cellHeight, cellWidth + 1, cellHeight + 1);
    }

    /**
     * Check if we've changed days or hours and repaint.
     */
    protected void refreshView() {
        // Refreshes the clock so the repaint highlights the right cell and shows the right time.
        calendar = Calendar.getInstance();
        // In the compact layout the tooltip can sit over any part of the grid, so the whole screen
        // is repainted.
        if (compact) {
            repaint();
            return;
        }
        // A changed day or hour moves the current-cell marker and the bold header, so the whole
        // screen is repainted; lastDay starts at 0, which DAY_OF_WEEK (at least 1) never equals,
        // so the first call always repaints fully.
        if (lastDay != calendar.get(Calendar.DAY_OF_WEEK) || lastHour != calendar.get(Calendar.HOUR_OF_DAY)) {
            lastDay = calendar.get(Calendar.DAY_OF_WEEK);
            lastHour = calendar.get(Calendar.HOUR_OF_DAY);
            this.repaint();
        } else {
            // Otherwise only the footer below the grid (tooltip and clock) and the left label
            // column (hour label) are repainted; the cells that changed are repainted by the
            // caller through repaintCell.
            int bottom = headerHeight + schedule.getPeriods() * cellHeight;
            repaint(0, bottom, getWidth(), getHeight() - bottom);
            repaint(0, 0, labelWidth, bottom);
        }
    }

    /**
     * Draws a 3D-looking beveled rectangle.
     */
    protected static void drawBeveledRect(Graphics g, int x, int y, int w, int h, int color) {
        // After the decrement, x+w and y+h are the last pixel column and row inside the rectangle.
        w--;
        h--;
        // The top and left edges are 64 lighter and the bottom and right edges 64 darker, which
        // makes the raised look.
        g.setColor(adjustBrightness(color, 64));
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(adjustBrightness(color, -64));
        g.drawLine(x + w, y + h, x + w, y);
        g.drawLine(x + w, y + h, x, y + h);
        g.setColor(color);
        // Fills the inside between the edges; for an 8-pixel width the edges are at 0 and 7 and
        // the fill covers columns 1..6.
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
    }

    /**
     * Create a little colored rectangle.
     */
    public static Image createSwatch(int color) {
        // Draws into a mutable 8x8 image, then returns an immutable image made from it.
        Image swatch = Image.createImage(8, 8);
        drawBeveledRect(swatch.getGraphics(), 0, 0, swatch.getWidth(), swatch.getHeight(), color);
        return Image.createImage(swatch);
    }

    /**
     * Choose colors for courses and their type variations.
     */
    protected int lessonColor(Course c) {
        // Type 0 keeps the base colour, type 1 is 32 lighter and type 2 is 32 darker, repeating
        // every three types, so type 4 gives 4%3=1 and is lighter; getColor indexes lessonColors,
        // which has 12 entries.
        int[] variationBrightness = { 0, 32, -32 };
        return adjustBrightness(lessonColors[c.getColor()], variationBrightness[c.getType() % variationBrightness.length]);
    }

    /**
     * Draws the schedule into the canvas.
     */
    protected void paint(Graphics g) {
        // Every paint fills the whole canvas white and walks every cell; a repaint region only
        // clips what actually reaches the screen.
        int w = getWidth();
        int h = getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 0);
        // Draw day headers
        for (int i = 0, x = labelWidth; i < schedule.getDays(); i++, x += cellWidth) {
            // Uses the same Monday-0 mapping as resetToNow, so Sunday (-1) never matches a column
            // and Saturday (5) matches one only when getDays is above 5.
            if (i == calendar.get(Calendar.DAY_OF_WEEK) - 2) {
                g.setFont(boldFont);
            } else {
                g.setFont(normalFont);
            }
            g.drawString(schedule.getDayName(i), x + cellWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
        }
        g.setFont(normalFont);
        // Draw fields
        for (int i = 0, x = labelWidth; i < schedule.getDays(); i++, x += cellWidth) {
            for (int j = 0, y = headerHeight; j < schedule.getPeriods(); j++, y += cellHeight) {
                boolean current = false;
                // A cell is current when its column is today and its row equals the clock hour
                // minus the start hour.
                boolean currentDay = (i == calendar.get(Calendar.DAY_OF_WEEK) - 2);
                boolean currentHour = (j == (calendar.get(Calendar.HOUR_OF_DAY) - Lukkari.getStartHour()));
                if (currentDay && currentHour) {
                    current = true;
                }
                boolean selected = (i == dayIndex && j == hourIndex);
                Vector cell = schedule.getCell(i, j);
                if (selected) {
                    // The tooltip reads selectedLessons, so it shows the cursor cell as of the
                    // last paint; if getCell returns null for that cell, the field becomes null
                    // and no tooltip lines are drawn.
                    selectedLessons = cell;
                }
                if (cell != null && cell.size() > 0) {
                    // The width left after the margin is kept in 16.16 fixed point and split
                    // evenly, so rounding does not pile up. Example: 31 pixels for 3 courses gives
                    // steps of about 10.33, strips starting at x+1, x+11 and x+21, each drawn 10
                    // wide.
                    long start = ((long) (cellWidth - cellMargin)) << 16;
                    long step = (start) / cell.size();
                    long fractionalCursor = (((long) x) + cellMargin) << 16;
                    // Draw the lesson color swatches.
                    for (int k = 0; k < cell.size(); k++) {
                        Course course = (Course) cell.elementAt(k);
                        int color = lessonColor(course);
                        drawBeveledRect(g, (int) (fractionalCursor >> 16), y + cellMargin, (int) (step >> 16), cellHeight - cellMargin, color);
                        fractionalCursor += step;
                    }
                } else {
                    // Cells without courses are filled light grey.
                    if (currentDay) {
                        g.setColor(0xDDDDDD);
                    } else {
                        g.setColor(0xDDDDDD);
                    }
                    g.fillRect(x + cellMargin, y + cellMargin, cellWidth - cellMargin, cellHeight - cellMargin);
                }
                // A dotted outline marks the real current hour and a solid one marks the cursor;
                // both can fall on the same cell.
                if (current) {
                    g.setColor(0, 0, 0);
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.drawRect(x, y, cellWidth, cellHeight);
                    // Restores the solid stroke so later lines are not dotted.
                    g.setStrokeStyle(Graphics.SOLID);
                }
                if (selected) {
                    g.setColor(0, 0, 0);
                    g.drawRect(x, y, cellWidth, cellHeight);
                }
            }
        }
        // Draw tooltips
        int lessonCursor;
        if (!compact) {
            // In the normal layout the tooltip starts one pixel below the last grid row, in the
            // footer.
            lessonCursor = headerHeight + schedule.getPeriods() * cellHeight + 1;
        } else {
            // The compact tooltip shows one line when no cell has been recorded, otherwise one
            // line per course with a cap of two.
            int showLines = 1;
            if (selectedLessons != null) {
                showLines = selectedLessons.size();
                if (showLines > 2) {
                    showLines = 2;
                }
            }
            int tooltipTop = h - showLines * (normalFont.getHeight() + 1);
            // With the cursor in the lower half the tooltip goes under the header, otherwise at
            // the bottom, so it does not hide the cursor cell; for example with 10 periods,
            // hourIndex 6 > 5 puts it at the top.
            if (hourIndex > schedule.getPeriods() / 2) {
                lessonCursor = headerHeight + 1;
            } else {
                lessonCursor = tooltipTop + 1;
            }
            g.setColor(255, 255, 255);
            // Blanks a box as tall as the tooltip at whichever place was chosen, so grid cells
            // under it do not show through the text.
            g.fillRect(0, lessonCursor, w, h - tooltipTop);
        }
        g.setColor(0, 0, 0);
        if (selectedLessons != null) {
            // Lists at most two courses, moving down one font height per course.
            for (int i = 0; i < selectedLessons.size() && i < 2; i++, lessonCursor += normalFont.getHeight()) {
                Course c = (Course) selectedLessons.elementAt(i);
                int cursor = 1;
                g.drawString(c.getTypeCode(), cursor, lessonCursor, Graphics.LEFT | Graphics.TOP);
                // The location column starts after the width of "H ", whatever the type code's
                // real width.
                cursor += normalFont.stringWidth("H ");
                g.setFont(boldFont);
                g.drawString(c.getLocation(), cursor, lessonCursor, Graphics.LEFT | Graphics.TOP);
                cursor += boldFont.stringWidth(c.getLocation() + " ");
                g.setFont(normalFont);
                g.drawString(c.getName(), cursor, lessonCursor, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Draw time
        g.setColor(0, 0, 0);
        g.setFont(boldFont);
        // The clock goes on the line after the listed courses and is skipped when that line would
        // not fit above the bottom edge.
        if (!compact && lessonCursor < h - normalFont.getHeight()) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String timeString = "" + hour + ":";
            // Pads minutes to two digits, so 9 hours and 5 minutes shows as 9:05.
            if (minute < 10) {
                timeString += "0";
            }
            timeString += minute;
            g.drawString(timeString, w - 1, lessonCursor, Graphics.RIGHT | Graphics.TOP);
        }
        // Draw the selected hour label
        if (!compact) {
            // Shows the clock hour of the cursor row in the top-left corner, above the label
            // column.
            g.drawString("" + (hourIndex + Lukkari.getStartHour()), 1, 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Interprets arrow-key presses.
     */
    protected void handleGameAction(int gameAction) {
        // Keeps the old position so both the old and the new cursor cell are repainted.
        int oldDay = dayIndex;
        int oldHour = hourIndex;
        switch (gameAction) {
        case UP:
            // setHourIndex wraps, so moving up from the first period lands on the last.
            setHourIndex(getHourIndex() - 1);
            repaintCell(dayIndex, hourIndex);
            repaintCell(oldDay, oldHour);
            // Also repaints the footer and label column, so the tooltip and hour label follow the
            // cursor.
            refreshView();
            break;
        case DOWN:
            setHourIndex(getHourIndex() + 1);
            repaintCell(dayIndex, hourIndex);
            repaintCell(oldDay, oldHour);
            refreshView();
            break;
        case RIGHT:
            setDayIndex(getDayIndex() + 1);
            repaintCell(dayIndex, hourIndex);
            repaintCell(oldDay, oldHour);
            refreshView();
            break;
        case LEFT:
            setDayIndex(getDayIndex() - 1);
            repaintCell(dayIndex, hourIndex);
            repaintCell(oldDay, oldHour);
            refreshView();
            break;
        case FIRE:
            // FIRE behaves as OK on the grid; it opens the cell's course list only when the
            // Display reports this canvas as the current screen.
            commandAction(okCommand, Display.getDisplay(schedule).getCurrent());
            break;
        }
    }

    /**
     * Interprets non-standard key-presses.
     */
    protected void keyPressed(int keyCode) {
        // Holds off the timer's next reset so the cursor stays where the user moved it;
        // keyRepeated does not set this.
        refreshSuspended = true;
        switch (keyCode) {
        // 9 jumps the cursor back to the current day and hour.
        case Canvas.KEY_NUM9:
            resetToNow();
            repaint();
            break;
        case Canvas.KEY_STAR:
            // Star empties the cursor cell by storing a new empty Vector.
            schedule.setCell(dayIndex, hourIndex, new Vector()); // Clear
            repaintCell(dayIndex, hourIndex);
            refreshView();
            break;
        case Canvas.KEY_NUM1:
            // 1 copies the cell's Course references into a new Vector; the Course objects
            // themselves are shared, not copied.
            clipboard = new Vector();
            Enumeration e = schedule.getCell(dayIndex, hourIndex).elements();
            while (e.hasMoreElements()) {
                clipboard.addElement(e.nextElement());
            }
            break;
        case Canvas.KEY_NUM3:
            // 3 pastes the last copy; it does nothing before any copy or after an import has
            // cleared the clipboard.
            if (clipboard != null) {
                schedule.setCell(dayIndex, hourIndex, clipboard);
                repaintCell(dayIndex, hourIndex);
                refreshView();
            }
            break;
        default:
            // Other keys are mapped to game actions, which covers arrows and fire.
            handleGameAction(getGameAction(keyCode));
        }
    }

    /**
     * Interprets repeated key presses as game actions.
     */
    protected void keyRepeated(int keyCode) {
        // Held keys keep moving the cursor through the same handler as single presses.
        handleGameAction(getGameAction(keyCode));
    }

    // End action handlers
    /**
     * Fill in the lists of lessons.
     */
    protected void fillLessonList(List l, Vector lessons) {
        Enumeration e = lessons.elements();
        // The same List object is refilled on every show, so old entries are removed first.
        while (l.size() > 0) {
            l.delete(0);
        }
        while (e.hasMoreElements()) {
            Course c = (Course) e.nextElement();
            // Entries are appended in Vector order, so list index i matches element i; each reads
            // as "type location: name" next to a colour swatch.
            l.append(c.getTypeCode() + " " + c.getLocation() + ": " + c.getName(), createSwatch(lessonColor(c)));
        }
    }

    /**
     * Opens a form for editing course parameters.
     */
    protected void showEditor(Course c) {
        // A null course opens nothing.
        if (c != null) {
            editForm = new CourseForm(schedule, c);
            editForm.addCommand(okCommand);
            editForm.addCommand(cancelCommand);
            editForm.addCommand(clearCommand);
            // This canvas listens to the form, and commandAction picks it out by comparing d with
            // editForm.
            editForm.setCommandListener(this);
            pushScreen(editForm);
        }
    }

    /**
     * Use instead of Display.setCurrent() to have the screen 
     * knowledge stacked for back-returns.
     */
    private void pushScreen(Displayable d) {
        // Pushes the screen being left rather than d, so goBack returns to it.
        screenStack.push(shownScreen);
        // Fills the screen before it is shown so it never appears empty.
        populateScreen(d);
        // For an alert, the screen under it is still pushed on the stack, but shownScreen keeps
        // pointing at that screen.
        if (!(d instanceof Alert)) {
            shownScreen = d;
        }
        Display.getDisplay(schedule).setCurrent(d);
    }

    /**
     * Use to refresh a screen without stacking it.
     */
    private void refreshCurrent() {
        // Refills whatever screen the Display reports as current; used after a removal while the
        // list is still on screen.
        populateScreen(Display.getDisplay(schedule).getCurrent());
    }

    /**
     * Fetches new contents for a screen.
     */
    private void populateScreen(Displayable d) {
        if (d == null) {
            return;
        }
        // The content source is chosen by object identity, so it follows which List instance was
        // passed in.
        if (d == lessonList) {
            fillLessonList(lessonList, schedule.getCell(dayIndex, hourIndex));
        } else if (d == catalogList) {
            fillLessonList(catalogList, schedule.getAllCourses());
        } else if (d == addLessonList) {
            // The add list offers only the courses not already in the cursor cell;
            // addLessonCourses keeps that Vector so a selected index can be mapped back to its
            // Course.
            Vector allCourses = schedule.getAllCourses();
            Vector cellCourses = schedule.getCell(dayIndex, hourIndex);
            Enumeration e = cellCourses.elements();
            while (e.hasMoreElements()) {
                allCourses.removeElement(e.nextElement());
            }
            fillLessonList(addLessonList, allCourses);
            addLessonCourses = allCourses;
        } else if (d == importList || d == storageList) {
            // When listScheduleNames returns null, the list is left empty.
            String[] names = ScheduleStorage.listScheduleNames();
            while (((List) d).size() > 0) {
                ((List) d).delete(0);
            }
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    ((List) d).append(names[i], null);
                }
            }
        }
    }

    /**
     * Returns to the previous screen.
     */
    private void goBack() {
        // With an empty stack nothing changes.
        if (screenStack.size() > 0) {
            Displayable d = (Displayable) screenStack.pop();
            // Refills the returning screen so it shows changes made on the screen just left, such
            // as a course added to the cell.
            populateScreen(d);
            shownScreen = d;
            Display.getDisplay(schedule).setCurrent(d);
        }
    }

    /**
     * Interpret commands.
     */
    public void commandAction(Command c, Displayable d) {
        // Commands are shared between screens, so the sending screen decides the meaning.
        if (d == this) {
            if (c == exitCommand) {
                // destroyApp runs the MIDlet's cleanup, then notifyDestroyed tells the platform
                // the MIDlet has ended.
                schedule.destroyApp(false);
                schedule.notifyDestroyed();
            } else if (c == okCommand) {
                // The title shows the day name and hour range; for example start hour 8 with
                // hourIndex 2 gives 10-11.
                lessonList = new List(Strings.getString(Strings.COURSES) + "  " + schedule.getDayName(dayIndex) + " " + (Lukkari.getStartHour() + hourIndex) + "-"
                        + (Lukkari.getStartHour() + hourIndex + 1), List.IMPLICIT);
                lessonList.addCommand(newCommand);
                lessonList.addCommand(removeCommand);
                lessonList.addCommand(backCommand);
                lessonList.setCommandListener(this);
                pushScreen(lessonList);
            } else if (c == coursesCommand) {
                catalogList = new List(Strings.getString(Strings.ALL_COURSES), List.IMPLICIT);
                catalogList.addCommand(newCommand);
                catalogList.addCommand(removeCommand);
                catalogList.addCommand(pickCommand);
                catalogList.addCommand(backCommand);
                catalogList.setCommandListener(this);
                pushScreen(catalogList);
            } else if (c == editNameCommand) {
                // The name box allows 64 characters.
                nameBox = new TextBox(Strings.getString(Strings.SCHEDULE_NAME), schedule.getScheduleName(), 64, TextField.ANY);
                nameBox.addCommand(okCommand);
                nameBox.addCommand(backCommand);
                nameBox.setCommandListener(this);
                pushScreen(nameBox);
            } else if (c == downloadCommand) {
                // The URL boxes allow 512 characters and start with the stored default URL.
                downloadBox = new TextBox(Strings.getString(Strings.SCHEDULE_URL), ScheduleStorage.getDefaultUrl(), 512, TextField.URL);
                downloadBox.addCommand(okCommand);
                downloadBox.addCommand(backCommand);
                downloadBox.setCommandListener(this);
                pushScreen(downloadBox);
            } else if (c == uploadCommand) {
                uploadBox = new TextBox(Strings.getString(Strings.SCHEDULE_URL), ScheduleStorage.getDefaultUploadUrl(), 512, TextField.URL);
                uploadBox.addCommand(okCommand);
                uploadBox.addCommand(backCommand);
                uploadBox.setCommandListener(this);
                pushScreen(uploadBox);
            } else if (c == sourceCodeCommand) {
                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                ScheduleStorage.writeSchedule(schedule, tempStream);
                // TextBox throws IllegalArgumentException if the initial text is longer than
                // maxSize, so a longer schedule raises the box's size from 4096 to fit it.
                sourceCodeBox = new TextBox(Strings.getString(Strings.SOURCE_CODE), tempStream.toString(), Math.max(4096, tempStream.size()), 0);
                sourceCodeBox.addCommand(okCommand);
                sourceCodeBox.addCommand(backCommand);
                sourceCodeBox.setCommandListener(this);
                pushScreen(sourceCodeBox);
            } else if (c == importCommand) {
                importList = new List(Strings.getString(Strings.OPEN_SCHEDULE_TITLE), List.IMPLICIT);
                importList.addCommand(backCommand);
                importList.setCommandListener(this);
                pushScreen(importList);
            } else if (c == storageCommand) {
                storageList = new List(Strings.getString(Strings.DELETE_SCHEDULE), List.IMPLICIT);
                storageList.addCommand(backCommand);
                storageList.setCommandListener(this);
                pushScreen(storageList);
            } else if (c == aboutCommand) {
                // Title and vendor come from the MIDlet's application properties; the alert stays
                // up until the user dismisses it.
                Alert alert = new Alert(schedule.getAppProperty("MIDlet-Name") + " " + schedule.getAppProperty("MIDlet-Version"));
                alert.setString("Copyright 2003 " + schedule.getAppProperty("MIDlet-Vendor") + ".\n" + Strings.getString(Strings.KEYS_HELP));
                alert.setType(AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                pushScreen(alert);
            }
        } else if (d == addLessonList) {
            if (c == backCommand) {
                goBack();
            } else if (c == addLessonCommand || c == List.SELECT_COMMAND) {
                // With nothing to choose, nothing is added, but the screen still returns.
                if (addLessonList.size() > 0) {
                    int addAt = addLessonList.getSelectedIndex();
                    // Indexes addLessonCourses, which is in the same order as the list entries.
                    Course toAdd = (Course) addLessonCourses.elementAt(addAt);
                    Vector cellCourses = schedule.getCell(dayIndex, hourIndex);
                    // Appends to the cell's Vector and stores it back with setCell.
                    cellCourses.addElement(toAdd);
                    schedule.setCell(dayIndex, hourIndex, cellCourses);
                }
                // goBack refills lessonList, so the added course shows at once.
                goBack();
            }
        } else if (d == lessonList) {
            if (c == backCommand) {
                goBack();
            } else if (c == removeCommand) {
                if (lessonList.size() > 0) {
                    int removeAt = lessonList.getSelectedIndex();
                    // The selected index matches getCell order, which fillLessonList used.
                    Course toRemove = (Course) schedule.getCell(dayIndex, hourIndex).elementAt(removeAt);
                    Vector cellCourses = schedule.getCell(dayIndex, hourIndex);
                    cellCourses.removeElement(toRemove);
                    schedule.setCell(dayIndex, hourIndex, cellCourses);
                    // Refills lessonList in place without changing the stack.
                    refreshCurrent();
                }
            } else if (c == newCommand) {
                addLessonList = new List(Strings.getString(Strings.CHOOSE_COURSE), List.IMPLICIT);
                addLessonList.addCommand(addLessonCommand);
                addLessonList.addCommand(backCommand);
                addLessonList.setCommandListener(this);
                pushScreen(addLessonList);
            } else if (c == List.SELECT_COMMAND && lessonList.size() > 0) {
                // Selecting a course in the cell opens the form on that Course object.
                showEditor((Course) schedule.getCell(dayIndex, hourIndex).elementAt(lessonList.getSelectedIndex()));
            }
        } else if (d == catalogList) {
            if (c == backCommand) {
                goBack();
            } else if (c == newCommand) {
                // A new course starts as a copy of the selected catalog entry, or blank if there
                // are none; the form's OK adds it through addCourse.
                Course toEdit = null;
                if (catalogList.size() > 0) {
                    int copyIndex = catalogList.getSelectedIndex();
                    Course toCopy = (Course) schedule.getAllCourses().elementAt(copyIndex);
                    toEdit = new Course(toCopy);
                } else {
                    toEdit = new Course();
                }
                showEditor(toEdit);
            } else if (c == removeCommand) {
                if (catalogList.size() > 0) {
                    int removeAt = catalogList.getSelectedIndex();
                    Course toRemove = (Course) schedule.getAllCourses().elementAt(removeAt);
                    // Removes the course from the whole schedule, not just from one cell.
                    schedule.removeCourse(toRemove);
                    refreshCurrent();
                }
            } else if ((c == List.SELECT_COMMAND || c == pickCommand)) {
                if (catalogList.size() > 0) {
                    showEditor((Course) schedule.getAllCourses().elementAt(catalogList.getSelectedIndex()));
                }
            }
        } else if (d == editForm) {
            if (c == okCommand) {
                // Writes the form fields into its Course before addCourse receives that course.
                editForm.saveFields();
                schedule.addCourse(editForm.getCourse());
                goBack();
            } else if (c == clearCommand) {
                editForm.clearFields();
            } else if (c == backCommand || c == cancelCommand) {
                goBack();
            }
        } else if (d == nameBox) {
            if (c == okCommand) {
                schedule.setScheduleName(nameBox.getString());
                // On a failed save, goBack first returns to the grid, then the error alert is
                // pushed over it.
                if (ScheduleStorage.saveSchedule(schedule)) {
                    goBack();
                } else {
                    Alert alert = new Alert(Strings.getString(Strings.ERROR));
                    alert.setString(Strings.getString(Strings.SAVE_ERROR));
                    alert.setType(AlertType.ERROR);
                    goBack();
                    pushScreen(alert);
                }
            } else if (c == backCommand) {
                goBack();
            }
        } else if (d == importList) {
            if (c == List.SELECT_COMMAND) {
                // Writes a backup of the current schedule to memory first; if loadSchedule fails,
                // the backup is read back in.
                ByteArrayOutputStream backupStream = new ByteArrayOutputStream();
                ScheduleStorage.writeSchedule(schedule, backupStream);
                if (!ScheduleStorage.loadSchedule(schedule, importList.getString(importList.getSelectedIndex()))) {
                    ScheduleStorage.readSchedule(schedule, new ByteArrayInputStream(backupStream.toByteArray()));
                }
                // Clears the clipboard after every import attempt, whether or not it loaded.
                clipboard = null;
                goBack();
            } else if (c == backCommand) {
                goBack();
            }
        } else if (d == storageList) {
            if (c == List.SELECT_COMMAND) {
                // Deletes the stored schedule with the selected name, then returns.
                ScheduleStorage.deleteSchedule(storageList.getString(storageList.getSelectedIndex()));
                goBack();
            } else if (c == backCommand) {
                goBack();
            }
        } else if (d == downloadBox) {
            if (c == okCommand) {
                ByteArrayOutputStream backupStream = new ByteArrayOutputStream();
                ScheduleStorage.writeSchedule(schedule, backupStream);
                // The compact layout skips the progress alert.
                if (!compact) {
                    System.out.println("Showing alert...");
                    Alert alert = new Alert(Strings.getString(Strings.DOWNLOADING_SCHEDULE));
                    alert.setString(Strings.getString(Strings.DOWNLOADING_FROM) + downloadBox.getString());
                    alert.setType(AlertType.INFO);
                    goBack();
                    pushScreen(alert);
                }
                // On failure the backup is restored and a persistent error is shown. In both
                // layouts the goBack here lands on the grid: after the progress alert, the stack
                // top is the grid that pushScreen saved under it.
                if (!ScheduleStorage.loadScheduleFromUrl(schedule, downloadBox.getString())) {
                    ScheduleStorage.readSchedule(schedule, new ByteArrayInputStream(backupStream.toByteArray()));
                    Alert alert2 = new Alert(Strings.getString(Strings.ERROR));
                    alert2.setString(Strings.getString(Strings.DOWNLOAD_ERROR) + downloadBox.getString());
                    alert2.setType(AlertType.ERROR);
                    alert2.setTimeout(Alert.FOREVER);
                    goBack();
                    pushScreen(alert2);
                } else {
                    // A successful URL becomes the default offered next time.
                    ScheduleStorage.setDefaultUrl(downloadBox.getString());
                    goBack();
                }
            } else if (c == backCommand) {
                goBack();
            }
        } else if (d == uploadBox) {
            if (c == okCommand) {
                if (!compact) {
                    Alert alert = new Alert(Strings.getString(Strings.UPLOADING_SCHEDULE));
                    alert.setString(Strings.getString(Strings.UPLOADING_TO) + uploadBox.getString());
                    alert.setType(AlertType.INFO);
                    goBack();
                    pushScreen(alert);
                }
                // Upload does not change the schedule, so no backup is kept; failure shows a
                // persistent error over the grid.
                if (!ScheduleStorage.uploadSchedule(schedule, uploadBox.getString())) {
                    Alert alert2 = new Alert(Strings.getString(Strings.ERROR));
                    alert2.setString(Strings.getString(Strings.UPLOAD_ERROR) + uploadBox.getString());
                    alert2.setType(AlertType.ERROR);
                    alert2.setTimeout(Alert.FOREVER);
                    goBack();
                    pushScreen(alert2);
                } else {
                    // A successful upload URL becomes the default upload URL.
                    ScheduleStorage.setDefaultUploadUrl(uploadBox.getString());
                    goBack();
                }
            } else if (c == backCommand) {
                goBack();
            }
        } else if (d == sourceCodeBox) {
            if (c == okCommand) {
                // Keep a backup to restore if the entered data can't be read
                ByteArrayOutputStream backupStream = new ByteArrayOutputStream();
                // The edited text is converted with the platform's default encoding.
                ByteArrayInputStream rawStream = new ByteArrayInputStream(sourceCodeBox.getString().getBytes());
                ScheduleStorage.writeSchedule(schedule, backupStream);
                // If the text cannot be parsed, the backup is read back in and a persistent parse
                // error is shown over the grid.
                if (!ScheduleStorage.readSchedule(schedule, rawStream)) {
                    ScheduleStorage.readSchedule(schedule, new ByteArrayInputStream(backupStream.toByteArray()));
                    Alert alert = new Alert(Strings.getString(Strings.ERROR));
                    alert.setString(Strings.getString(Strings.PARSE_ERROR));
                    alert.setType(AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    goBack();
                    pushScreen(alert);
                } else {
                    goBack();
                }
            } else if (c == backCommand) {
                goBack();
            }
        }
    }
}
