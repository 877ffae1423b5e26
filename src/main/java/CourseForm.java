/*
 * Builds an edit screen for one Course. The constructor fills a type choice, four text fields and
 * a color choice from the course's current values and appends them in that order. Nothing changes
 * the course until saveFields copies the selected indexes and field texts back into it, and
 * clearFields only empties the four text fields on screen. The type and color choices rely on
 * their item order matching the Course type constants and the TimetableCanvas.lessonColors
 * indexes.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Form for editing a course.
 */
class CourseForm extends Form {
	private Lukkari app;
	private Course course;
	
	private ChoiceGroup typeChoice;
	private ChoiceGroup colorChoice;
	private TextField nameField;
	private TextField instructorField;
	private TextField locationField;
	private TextField notesField;
	
	/**
	 * Maximum lengths passed to the TextFields; an initial course value longer than its limit
	 * makes the TextField constructor throw IllegalArgumentException.
	 */
	private static final int NAME_LENGTH = 256;
	private static final int INSTRUCTOR_LENGTH = 256;
	private static final int LOCATION_LENGTH = 32;
	private static final int NOTES_LENGTH = 512;
	
	CourseForm(Lukkari app, Course course) {
		super(Strings.getString(Strings.EDIT_COURSE));
		
		// Each color item gets a one-space label, so the swatch image carries the choice.
		Image colorSwatches[] = new Image[TimetableCanvas.lessonColors.length];
		String colorChoiceItems[] = new String[TimetableCanvas.lessonColors.length];
		for(int i = 0; i < TimetableCanvas.lessonColors.length; ++i) {
			colorSwatches[i] = TimetableCanvas.createSwatch(TimetableCanvas.lessonColors[i]);
			colorChoiceItems[i] = " ";
		}
		
		this.app = app;
		this.course = course;
		
		typeChoice = new ChoiceGroup(
				Strings.getString(Strings.TYPE),
				ChoiceGroup.EXCLUSIVE,
				new String[] {
						Strings.getString(Strings.LECTURE),
						Strings.getString(Strings.PRACTICE),
						Strings.getString(Strings.OTHER)
				},
				null);
		// The stored type must be 0 to 2 here; the item order Lecture, Practice, Other matches
		// TYPE_LECTURE, TYPE_PRACTICE and TYPE_OTHER.
		typeChoice.setSelectedIndex(this.course.getType(), true);
		
		nameField = new TextField(Strings.getString(Strings.NAME), this.course.getName(), NAME_LENGTH, TextField.ANY);
		instructorField = new TextField(Strings.getString(Strings.INSTRUCTOR), this.course.getInstructor(), INSTRUCTOR_LENGTH, TextField.ANY);
		locationField = new TextField(Strings.getString(Strings.LOCATION), this.course.getLocation(), LOCATION_LENGTH, TextField.ANY);
		notesField = new TextField(Strings.getString(Strings.NOTES), this.course.getNotes(), NOTES_LENGTH, TextField.ANY);
		colorChoice = new ChoiceGroup(Strings.getString(Strings.COLOR), ChoiceGroup.EXCLUSIVE, colorChoiceItems, colorSwatches);
		// The color index must lie within lessonColors, because the choice has exactly one item
		// per color.
		colorChoice.setSelectedIndex(this.course.getColor(), true);
		
		append(typeChoice);
		append(nameField);
		append(instructorField);
		append(locationField);
		append(notesField);
		append(colorChoice);
	}
	
	public Course getCourse() {
		return course;
	}
	
	public void clearFields() {
		nameField.setString("");
		instructorField.setString("");
		locationField.setString("");
		notesField.setString("");
	}
	
	/**
	 * Selected indexes are stored directly as the course type and color, with no conversion.
	 */
	public void saveFields() {
		course.setType(typeChoice.getSelectedIndex());
		
		course.setName(nameField.getString());
		course.setInstructor(instructorField.getString());
		course.setLocation(locationField.getString());
		course.setNotes(notesField.getString());
		course.setColor(colorChoice.getSelectedIndex());
	}
}
