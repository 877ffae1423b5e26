/*
 * Persists schedules in MIDP record stores and exchanges them as text over streams and HTTP. Each
 * schedule lives in a record store named after it, holding one binary record: the course list
 * ended by an int -1, then for each day and period the course indexes as bytes ended by a byte -1.
 * loadSchedule and saveSchedule must agree on this layout. Stores whose names start with '.' hold
 * single strings such as the last schedule name and the default URLs, and listScheduleNames hides
 * them. writeSchedule writes a line-based text form that readSchedule and parseCommand read back
 * using the same index scheme.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class ScheduleStorage {
	protected static final String DEFAULT_STORE = ".default";
	protected static final String DEFAULT_URL_STORE = ".default_url";
	protected static final String DEFAULT_UPLOAD_URL_STORE = ".default_upload_url";
	
	/**
	 * Appends spaces until the string has length n, e.g. ("ab", 4) gives "ab  "; a string already
	 * n long or longer is returned unchanged.
	 */
	protected static String padRight(String s, int n) {
		StringBuffer sb = new StringBuffer(s);
		while(n-- > s.length())
			sb.append(' ');
		return sb.toString();
	}
	
	public static String[] listScheduleNames() {
		String[] names = RecordStore.listRecordStores();
		// Null when the application has no record stores yet.
		if(names == null)
			names = new String[0];
		// Sized for every store name, then trimmed to the n names that were kept.
		String[] normalNames = new String[names.length];
		int n = 0;
		for(int i = 0; i < names.length; ++i)
			if(!names[i].startsWith("."))
				normalNames[n++] = names[i];
		String[] returnNames = new String[n];
		System.arraycopy(normalNames, 0, returnNames, 0, n);
		return returnNames;
	}
	
	public static void deleteSchedule(String name) {
		try {
			// Deleting a store that does not exist raises a RecordStoreException, which is
			// ignored, so callers can delete before creating a store.
			RecordStore.deleteRecordStore(name);
		} catch(RecordStoreException e) {
		}
	}
	
	private static void closeStore(RecordStore db) {
		try {
			if(db != null)
				db.closeRecordStore();
		} catch(RecordStoreException e) {
		}
	}
	
	/**
	 * Returns false when the store is missing or the record cannot be read; only the first
	 * enumerated record is used.
	 */
	public static boolean loadSchedule(Lukkari app, String name) {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(name, false);
			RecordEnumeration dbEnum = db.enumerateRecords(null, null, false);
			
			byte data[] = dbEnum.nextRecord();
			
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream injar = new DataInputStream(bs);
			
			// The schedule is cleared only after the record has been found, so a missing store
			// leaves the current schedule untouched, but a truncated record leaves it partly
			// filled and returns false.
			app.clearAll();
			app.setScheduleName(name);
			
			while(true) {
				Course lesson = new Course();
				
				lesson.setType(injar.readInt());
				// The type field doubles as the list terminator; saveSchedule writes an int -1
				// after the last course.
				if(lesson.getType() == -1) // The end of the list.
					break;
				
				lesson.setName(injar.readUTF());
				lesson.setInstructor(injar.readUTF());
				lesson.setLocation(injar.readUTF());
				lesson.setNotes(injar.readUTF());
				lesson.setColor(injar.readInt());
				
				app.addCourse(lesson);
			}
			
			Vector allLessons = app.getAllCourses();
			
			for(int d = 0; d < Lukkari.getDays(); ++d)
				for(int p = 0; p < Lukkari.getPeriods(); ++p) {
					Vector lessons = new Vector();
					
					while(true) {
						// Each byte is an index into the course list in the order just read, which
						// is the order saveSchedule wrote them.
						int courseIndex = injar.readByte();
						if(courseIndex == -1) // End of the cell list.
							break;
						
						lessons.addElement(allLessons.elementAt(courseIndex));
					}
					
					// setCell keeps only courses that are in the application's course list.
					app.setCell(d, p, lessons);
				}
			
			return true;
		} catch(RecordStoreException e) {
			return false;
		} catch(IOException e) {
			return false;
		} finally {
			closeStore(db);
		}
	}
	
	/**
	 * Returns defaultValue when the store is missing, holds no record or cannot be decoded.
	 */
	private static String readString(String store, String defaultValue) {
		// The default is set first, so every failure path below falls through to it.
		String result = new String(defaultValue);
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(store, false);
			RecordEnumeration dbEnum = db.enumerateRecords(null, null, false);
			
			byte data[] = dbEnum.nextRecord();
			
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream injar = new DataInputStream(bs);
			
			result = injar.readUTF();
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			closeStore(db);
		}
		return result;
	}
	
	/**
	 * Deleting first keeps the store at one record, so readString always sees the latest value.
	 */
	private static void writeString(String store, String data) {
		// Drop the old value so that only one record remains in the store.
		deleteSchedule(store);
		RecordStore db = null;
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream outjar = new DataOutputStream(bs);
			db = RecordStore.openRecordStore(store, true);
			
			outjar.writeUTF(data);
			byte[] byteData = bs.toByteArray();
			
			db.addRecord(byteData, 0, byteData.length);
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			closeStore(db);
		}
	}
	
	/**
	 * Returns name of the latest loaded or saved schedule.
	 */
	public static String getSavedName() {
		// "Lukkari" is the name used when no name has been saved yet.
		return readString(DEFAULT_STORE, "Lukkari");
	}

	/**
	 * Saves (and delete any existing) last loaded or saved schedule name.
	 */
	public static void setSavedName(String name) {
		writeString(DEFAULT_STORE, name);
	}

	public static String getDefaultUrl() {
		// A missing URL store yields just the scheme prefix for the user to complete.
		return readString(DEFAULT_URL_STORE, "http://");
	}
	
	public static void setDefaultUrl(String url) {
		writeString(DEFAULT_URL_STORE, url);
	}

	public static String getDefaultUploadUrl() {
		return readString(DEFAULT_UPLOAD_URL_STORE, "http://");
	}
	
	public static void setDefaultUploadUrl(String url) {
		writeString(DEFAULT_UPLOAD_URL_STORE, url);
	}

	public static boolean saveSchedule(Lukkari app) {
		RecordStore db = null;
		try {
			// The old store is dropped so the new one holds a single record; if a later step
			// fails, the old data is already gone and false is returned.
			deleteSchedule(app.getScheduleName());
			
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream outjar = new DataOutputStream(bs);
			db = RecordStore.openRecordStore(app.getScheduleName(), true);
			
			// This one snapshot supplies both the write order and the index lookup below, so cell
			// indexes match the course order in the record.
			Vector allLessons = app.getAllCourses();
			
			Enumeration iter = allLessons.elements();
			while(iter.hasMoreElements()) {
				Course lesson = (Course)iter.nextElement();
				outjar.writeInt(lesson.getType());

				outjar.writeUTF(lesson.getName());
				outjar.writeUTF(lesson.getInstructor());
				outjar.writeUTF(lesson.getLocation());
				outjar.writeUTF(lesson.getNotes());
				outjar.writeInt(lesson.getColor());
			}
			
			// Read back by loadSchedule as a course type of -1, which ends the course list.
			outjar.writeInt(-1);
			
			for(int d = 0; d < Lukkari.getDays(); ++d) {
				for(int p = 0; p < Lukkari.getPeriods(); ++p) {
					Vector lessons = app.getCell(d, p);
					
					iter = lessons.elements();
					while(iter.hasMoreElements()) {
						int indexOfLesson = allLessons.indexOf(iter.nextElement());
						// writeByte keeps the low eight bits, which loadSchedule reads back with
						// the signed readByte.
						outjar.writeByte(indexOfLesson);
					}
					
					outjar.writeByte(-1);
				}
			}
			
			// The whole record is built in memory and added in one call.
			byte byteData[] = bs.toByteArray();
			db.addRecord(byteData, 0, byteData.length);
			return true;
		} catch(RecordStoreException e) {
			return false;
		} catch(IOException e) {
			return false;
		} finally {
			closeStore(db);
		}
	}
	
	/**
	 * Handles one line already split into fields; unknown commands such as the "lukkari" header
	 * line are ignored, and every path returns true.
	 */
	private static boolean parseCommand(Lukkari app, Vector commands) {
		if(commands.size() > 0) {
			String command = (String)commands.elementAt(0);
			if(command.equals("c")) {
				// Add a course.
				// "c;[type];[color];[name];[lecturer];[location];[notes]".
				try {
					Course course = new Course();
					// A bad number or too few fields drops the whole line, so no course is added;
					// an out-of-range type or color keeps the defaults of lecture and 0.
					int type = Integer.parseInt(((String)commands.elementAt(1)));
					int color = Integer.parseInt(((String)commands.elementAt(2)));
					if(type >= Course.TYPE_LECTURE && type <= Course.TYPE_OTHER)
						course.setType(type);
					if(color >= 0 && color < TimetableCanvas.lessonColors.length)
						course.setColor(color);
					course.setName((String)commands.elementAt(3));
					course.setInstructor((String)commands.elementAt(4));
					course.setLocation((String)commands.elementAt(5));
					course.setNotes((String)commands.elementAt(6));
					app.addCourse(course);
				} catch(NumberFormatException e) {
					// Ignore: this will mean strange behavior (bogus output) but not much more.
				} catch(ArrayIndexOutOfBoundsException e) {
					// Ignore: this will mean strange behavior (bogus output) but not much more.
				}
			} else if(command.equals("n")) {
				// Set the schedule name.
				try {
					app.setScheduleName((String)commands.elementAt(1));
				} catch(ArrayIndexOutOfBoundsException e) {
					// Ditto.
				}
			} else if(command.equals("s")) {
				// Add all the courses to a period (table row).
				// "s;[period];[course indexes in the table courses...];"
				int period;
				try {
					// A missing or non-numeric period skips the line.
					period = Integer.parseInt((String)commands.elementAt(1));
				} catch(NumberFormatException e) {
					return true;
				} catch(ArrayIndexOutOfBoundsException e) {
					return true;
				}
				if(period < 0 || period >= Lukkari.getPeriods())
					return true;
				for(int day = 0; day < Lukkari.getDays(); ++day) {
					Vector lessons= new Vector();
					
					try {
						// Each day field holds comma-separated course indexes. For "0,2", the loop
						// parses "0" at the comma and "2" at the end of the string. An empty field
						// parses "" and throws NumberFormatException, which leaves the list empty.
						String list = ((String)commands.elementAt(2 + day)).trim();
						
						String number = new String();
						for(int i = 0; i <= list.length(); ++i) {
							if(i == list.length() || list.charAt(i) == ',') {
								int index = Integer.parseInt(number);
								number = "";
								// An index refers to the order of the "c" lines read so far in
								// this input.
								lessons.addElement(app.getAllCourses().elementAt(index));
							} else {
								number = number + list.charAt(i);
							}
						}
					} catch(NumberFormatException e) {
						// Ditto.
					} catch(ArrayIndexOutOfBoundsException e) {
						// Ditto.
					}
					
					// setCell runs even after an error, with the indexes parsed before it; missing
					// day fields produce empty cells.
					app.setCell(day, period, lessons);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Writes a header line, the name line, one "c" line per course, then one "s" line per period
	 * with the day lists separated by ';'.
	 */
	public static void writeSchedule(Lukkari app, OutputStream stream) {
		PrintStream out = new PrintStream(stream);
		Enumeration iter = app.getAllCourses().elements();
		// The version goes into the header line, which parseCommand skips.
		String info = app.getAppProperty("MIDlet-Version");
		
		// Courses:
		out.println("lukkari;" + info);
		out.println("n;" + app.getScheduleName());
		while(iter.hasMoreElements()) {
			Course lesson = (Course)iter.nextElement();
			out.println("c;" +
					lesson.getType() + ";" +
					lesson.getColor() + ";" +
					lesson.getName() + ";" +
					lesson.getInstructor() + ";" +
					lesson.getLocation() + ";" +
					lesson.getNotes());
		}
		
		// Timetable:
		for(int period = 0; period < Lukkari.getPeriods(); ++period) {
			out.print("s;" + period + ";");
			
			for(int day = 0; day < Lukkari.getDays(); ++day) {
				String list = new String();
				Enumeration iter2 = app.getCell(day, period).elements();
				while(iter2.hasMoreElements()) {
					Course lesson = (Course)iter2.nextElement();
					// Courses in a cell that are missing from the course list are left out of the
					// output.
					int index = app.getAllCourses().indexOf(lesson);
					if(index >= 0) {
						list = list + index;
						if(iter2.hasMoreElements())
							list = list + ",";
					}
				}
				out.print(list);
				
				// No ';' follows the last day. For example, period 3 with course 0 on day 0 and
				// courses 1 and 2 on day 2 gives "s;3;0;;1,2;;".
				if(day < Lukkari.getDays() - 1)
					out.print(";");
			}
			
			out.println("");
		}
	}
	
	/**
	 * Clears the schedule first, so a failed read leaves a partly filled one. Fields split at ';'
	 * and are handled at '\n' or at the end of the stream. trim removes '\r', so CRLF input also
	 * works.
	 */
	public static boolean readSchedule(Lukkari app, InputStream stream) {
		Vector commands = new Vector();
		String term = new String();		
		// Uses the platform default encoding, the same one the PrintStream in writeSchedule uses.
		InputStreamReader inrd = new InputStreamReader(stream);
		
		// Initialize the timetable:
		app.clearAll();
		
		try {
			int c;
			
			while((c = inrd.read()) != -1) {
				char ch = (char)c;
				
				if(ch == '\n') {
					commands.addElement(term.trim());
					term = "";
					
					// parseCommand always returns true, so in practice only an IOException makes
					// this method return false.
					if(!parseCommand(app, commands))
						return false;
					
					commands.removeAllElements();
				} else if(ch == ';') {
					commands.addElement(term.trim());
					term = "";
				} else {
					term = term + ch;
				}
			}
			
			// Handles a last line that has no trailing newline.
			if(commands.size() > 0 || term.trim().length() > 0) {
				commands.addElement(term.trim());
				if(!parseCommand(app, commands))
					return false;
			}
		} catch(IOException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns readSchedule's result; an IOException while opening the URL, reading it or closing
	 * it returns false.
	 */
	public static boolean loadScheduleFromUrl(Lukkari app, String url) {
		StreamConnection urlconn = null;
		InputStream stream = null;
		
		try {
			// Any connection scheme the device supports for Connector.open works here, as long as
			// the result is a StreamConnection.
			urlconn = (StreamConnection)Connector.open(url);
			
			try {
				stream = urlconn.openInputStream();
				return readSchedule(app, stream);
			} finally {
				if(stream != null)
					stream.close();
				
				if(urlconn != null)
					urlconn.close();
			}
		} catch(IOException e) {
		}
		
		return false;
	}
	
	/**
	 * Serializes the schedule into memory first so Content-Length is known, then POSTs it as one
	 * multipart form part; it succeeds only on a 2xx response.
	 */
	public static boolean uploadSchedule(Lukkari lukkari, String toUrl) {
		HttpConnection urlConn = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		
		ByteArrayOutputStream scheduleStream = new ByteArrayOutputStream();
		
		try {
			// "-----8<---" is "--" followed by the declared boundary "---8<---", and endData adds
			// the closing "--" after the boundary.
			final String beginData =
				"-----8<---\r\nContent-Disposition: form-data; name=\"lukkari\"; filename=\"" +
				lukkari.getScheduleName() + "\"\r\n" +
				"Content-Type: text/plain\r\n";
			final String endData = "\r\n-----8<-----\r\n";
			
			urlConn = (HttpConnection)Connector.open(toUrl + "?name=\"" + lukkari.getScheduleName() + "\"");
			ScheduleStorage.writeSchedule(lukkari, scheduleStream);
			
			urlConn.setRequestMethod(HttpConnection.POST);
			urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"---8<---\"");
			
			// Prepare content:
			String headerContent =
				beginData + "Content-Length: " + scheduleStream.size() + "\r\n\r\n";
			// The total counts the header bytes, the schedule bytes and endData, whose ASCII
			// length equals its byte count.
			urlConn.setRequestProperty("Content-Length", String.valueOf(headerContent.getBytes().length +
					scheduleStream.size() + endData.length()));
			
			// Send data:
			outStream = urlConn.openOutputStream();
			outStream.write(headerContent.getBytes());
			outStream.write(scheduleStream.toByteArray());
			outStream.write(endData.getBytes());
			outStream.flush();
			
			// Result:
			int code = urlConn.getResponseCode();
			// Integer division groups codes by hundreds, e.g. 201 gives 2 and passes, while 404
			// gives 4 and fails.
			if(code / 100 != 2)
				return false;
			
			inStream = urlConn.openInputStream();
			
			return true;
		} catch(IOException e) {
		} finally {
			try {
				if(inStream != null)
					inStream.close();
				
				if(outStream != null)
					outStream.close();
				
				if(urlConn != null)
					urlConn.close();
			} catch(IOException e) {
			}
		}
		
		return false;
	}
}
