import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;

/**
 * Stand-in for the schedule web server that "Upload schedule..." and "Download schedule..." talk
 * to; it is not part of the MIDlet. A POST to /?name="NAME" keeps the schedule text carried in
 * the file part of its multipart/form-data body under NAME and answers 200; a GET of /NAME
 * answers that text, or 404 when there is none. It keeps the schedules in memory and listens on
 * 127.0.0.1 at the port given on its command line. It reads HTTP/1.x on a plain socket because
 * the MIDlet sends the quotes of name="..." unencoded, which the JDK's own HTTP server refuses.
 */
public class ScheduleServer implements Runnable {
	private final Hashtable<String, byte[]> schedules = new Hashtable<String, byte[]>();
	private final ServerSocket socket;

	public ScheduleServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "ScheduleServer").start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	public void run() {
		while(!socket.isClosed()) {
			try(Socket client = socket.accept()) {
				handle(client.getInputStream(), client.getOutputStream());
			} catch(IOException e) {
			}
		}
	}

	private void handle(InputStream in, OutputStream out) throws IOException {
		String[] request = readLine(in).split(" ");
		int length = 0;
		String type = "";
		for(String header; !(header = readLine(in)).isEmpty();)
			if(header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
			else if(header.toLowerCase().startsWith("content-type:"))
				type = header.substring(13).trim();
		byte[] body = new byte[length];
		for(int n = 0; n < length;)
			n += Math.max(0, in.read(body, n, length - n));

		String target = request.length > 1 ? request[1] : "/";
		byte[] answer = null;
		String boundary = new ParameterParser().parse(type, ';').get("boundary");
		if(request[0].equals("POST") && target.startsWith("/?name=") && boundary != null) {
			// The one part, the file, runs from the opening delimiter to the closing one.
			MultipartStream parts = new MultipartStream(new ByteArrayInputStream(body), boundary.getBytes("UTF-8"), 4096, null);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if(parts.skipPreamble() && parts.readHeaders().contains("filename=") && parts.readBodyData(text) >= 0
					&& !parts.readBoundary()) {
				String name = URLDecoder.decode(target.substring(7), "UTF-8").replace("\"", "");
				schedules.put(name, text.toByteArray());
				answer = new byte[0];
			}
		} else if(request[0].equals("GET")) {
			answer = schedules.get(URLDecoder.decode(target.substring(1), "UTF-8"));
		}
		String status = answer != null ? "200 OK" : request[0].equals("GET") ? "404 Not Found" : "400 Bad Request";
		if(answer == null)
			answer = new byte[0];
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
				+ answer.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(answer);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int c; (c = in.read()) != '\n';) {
			if(c == -1)
				throw new IOException("connection closed");
			if(c != '\r')
				line.write(c);
		}
		return line.toString("UTF-8");
	}

	public static void main(String[] args) throws IOException {
		ScheduleServer server = new ScheduleServer(Integer.parseInt(args[0]));
		System.out.println("Schedule server stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}
}
