package app.emu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Copies the lines of a process's output stream, into a Writer when one is given, else to the
 * console with the stream's type in front.
 */
public class StreamPrinter extends Thread {
	private final InputStream in;
	private final String type;
	private final Writer out;

	public StreamPrinter(InputStream in, String type) {
		this(in, type, null);
	}

	public StreamPrinter(InputStream in, String type, Writer out) {
		this.in = in;
		this.type = type;
		this.out = out;
	}

	public void run() {
		PrintWriter writer = (out == null) ? null : new PrintWriter(out);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				if (writer != null)
					writer.println(line);
				else
					System.out.println(type + ">" + line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (writer != null)
			writer.flush();
	}
}
