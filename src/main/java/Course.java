/**
 * Holds the editable data of one timetable course: a type constant, a name, an instructor, a
 * location, notes and a color index, which start as empty strings and zero. getTypeCode uses the
 * type as an index into TYPE_CODES, so it only works for types 0 to 2 and throws
 * ArrayIndexOutOfBoundsException for any other value. The copy constructor copies all six fields,
 * while the four-argument constructor leaves notes empty and color 0. The string setters build a
 * new String from their argument, so a null argument throws NullPointerException, whereas the
 * constructors store the references they are given.
 */
public class Course {
	/* The type */
	public static final int TYPE_LECTURE = 0;
	public static final int TYPE_PRACTICE = 1;
	public static final int TYPE_OTHER = 2;
	
	private static final String[] TYPE_CODES = {"L", "H", "-"};
	
	private String name = "";
	private int type = TYPE_LECTURE; // Lecture/practice/other.
	private int color = 0;
	private String instructor = "";
	private String location = "";
	private String notes = "";
	
	public Course() {	
	}
	
	public Course(int type, String name, String instructor, String location) {
		this.type = type;
		this.name = name;
		this.instructor = instructor;
		this.location = location;
	}

	public Course(Course course) {
		this.type = course.type;
		this.name = course.name;
		this.instructor = course.instructor;
		this.location = course.location;
		this.notes = course.notes;
		this.color = course.color;
	}
	
	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}
	
	public int getColor() {
		return color;
	}
	
	public String getInstructor() {
		return instructor;
	}

	public String getLocation() {
		return location;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeCode() {
		return TYPE_CODES[type];
	}
	
	public void setName(String name) {
		this.name = new String(name);
	}
	
	public void setInstructor(String instructor) {
		this.instructor = new String(instructor);
	}
	
	public void setLocation(String location) {
		this.location = new String(location);
	}

	public void setNotes(String notes) {
		this.notes = new String(notes);
	}

	public void setColor(int color) {
		this.color = color;
	}
}
