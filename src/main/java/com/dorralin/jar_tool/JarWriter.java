/*
 * Merges several jar files into one output jar. Each addJar call copies the entries whose names
 * have not been written yet, so on duplicates the first jar wins, and it skips any name that
 * matches an exclude glob. Service files under META-INF/services are instead buffered in memory
 * and joined line by line across jars. They are written only in close, so close must run before
 * the output jar is complete.
 */
package com.dorralin.jar_tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class JarWriter implements AutoCloseable {
	private JarOutputStream out;

	private class ServiceEntry {
		public JarEntry entry;
		public ByteArrayOutputStream data;
		public ServiceEntry(JarEntry entry) {
			data = new ByteArrayOutputStream();
			this.entry = new JarEntry(entry);
			// Deflating, with the compressed size that putEntry clears, makes the stream compute
			// sizes and CRC itself, since the merged data no longer matches the copied entry's values.
			this.entry.setMethod(JarEntry.DEFLATED);
		}
	}

	/**
	 * Holds the names already written, so only the first entry with each name is kept; service
	 * files are added here only when close writes them.
	 */
	private HashMap<String, JarEntry> entries = new HashMap<String, JarEntry>();
	/**
	 * Holds the merged service files keyed by entry name; handleServiceEntry fills it and
	 * writeServices empties it into the jar.
	 */
	private HashMap<String, ServiceEntry> services = new HashMap<String, ServiceEntry>();
	private List<PathMatcher> excludePaths;

	public JarWriter(File file, List<PathMatcher> excludePaths) throws IOException {
		out = new JarOutputStream(new FileOutputStream(file));
		this.excludePaths = excludePaths;
	}

	public JarWriter(File file) throws IOException {
		this(file, new ArrayList<PathMatcher>());
	}

	public void addJar(JarFile input) throws IOException {
		final Enumeration<JarEntry> e = input.entries();
		while (e.hasMoreElements()) {
			final JarEntry entry = e.nextElement();
			if (!entries.containsKey(entry.getName())) {
				if(!excludePaths.stream().anyMatch(matcher -> matcher.matches(Paths.get(entry.getName())))) {
					// Service files are merged across jars and written on close
					if (entry.getName().startsWith("META-INF/services")) {
						handleServiceEntry(entry, input.getInputStream(entry));
					} else {
						putEntry(entry, input.getInputStream(entry));
					}
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Services must go in before the stream closes, because putNextEntry cannot be called on a
		// closed stream.
		writeServices();
		out.close();
	}

	private static void streamCopy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}

	private void putEntry(JarEntry entry, InputStream inputStream) throws IOException {
		entries.put(entry.getName(), entry);
		// A copied entry's compressed size need not match what this stream's deflater writes
		entry.setCompressedSize(-1);
		out.putNextEntry(entry);
		streamCopy(inputStream, out);
	}

	private void handleServiceEntry(JarEntry entry, InputStream inputStream) throws IOException {
		if (!services.containsKey(entry.getName())) {
			services.put(entry.getName(), new ServiceEntry(entry));
		}
		// Closing the writer flushes the buffered text into the byte buffer. Each line gets a
		// platform line separator, so a file with no final newline stays apart from the next jar's
		// lines.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(services.get(entry.getName()).data))) {
			String line;
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.newLine();
			}
		}
	}

	private void writeServices() throws IOException {
		for (ServiceEntry entry : services.values()) {
			putEntry(entry.entry, new ByteArrayInputStream(entry.data.toByteArray()));
		}
	}
}
