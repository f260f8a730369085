/*
 * Tests the jar tool's command line end to end. Helpers write small jars into a JUnit temporary
 * directory, Main.main runs on them, and the results are read back. Merging is checked for
 * first-wins duplicate entries and joined service files. Missing input or output must print usage
 * and write nothing. The -d option runs an external dx program on the merged jar, and its exit
 * code 1 must surface as a RuntimeException.
 */
package com.dorralin.jar_tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {
	@TempDir
	File dir;

	/** Writes a jar of name/content pairs, its entries stored or deflated. */
	private File jar(String name, int method, Object... entries) throws Exception {
		final File file = new File(dir, name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			// Entries alternate name then content, so the loop steps by two; an odd count fails on
			// entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				final byte[] data = entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
						: ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8);
				final JarEntry entry = new JarEntry((String) entries[i]);
				entry.setMethod(method);
				// STORED entries need their size and CRC set before putNextEntry, since nothing is
				// compressed to compute them; deflated entries get them while being written.
				if (method == JarEntry.STORED) {
					final CRC32 crc = new CRC32();
					crc.update(data);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				out.putNextEntry(entry);
				out.write(data);
			}
		}
		return file;
	}

	private static String read(JarFile jar, String name) throws Exception {
		return new String(readAll(jar.getInputStream(jar.getJarEntry(name))), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int len;
		// read returns -1 at end of stream, which ends the loop.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	@Test
	public void mergeKeepsFirstEntryAndJoinsServices() throws Exception {
		final String service = "META-INF/services/x.Service";
		// Jar a is stored and b deflated, so the merge must read both methods; a's service line
		// lacks a trailing newline, so the join must add a separator for the split to yield
		// exactly two names.
		final File a = jar("a.jar", JarEntry.STORED, "p/same.txt", "first", service, "x.One");
		final File b = jar("b.jar", JarEntry.DEFLATED, "p/same.txt", "second", "p/onlyB.txt", "kept",
				service, "y.Two\n");
		final File out = new File(dir, "merged.jar");

		Main.main(new String[] { "-o", out.getPath(), a.getPath(), b.getPath() });

		try (JarFile merged = new JarFile(out)) {
			assertEquals("first", read(merged, "p/same.txt"));
			assertEquals("kept", read(merged, "p/onlyB.txt"));
			assertArrayEquals(new String[] { "x.One", "y.Two" }, read(merged, service).split("\\R"));
		}
	}

	@Test
	public void usageWithoutInputJarOrOutput() throws Exception {
		final File a = jar("a.jar", JarEntry.DEFLATED, "a.txt", "a");
		final File out = new File(dir, "out.jar");
		// Each argument set lacks either the input jars or the -o output.
		for (String[] args : Arrays.asList(new String[] { "-o", out.getPath() }, new String[] { a.getPath() })) {
			final ByteArrayOutputStream printed = new ByteArrayOutputStream();
			final PrintStream stdout = System.out;
			// Captures the usage text; finally restores System.out even if main throws.
			System.setOut(new PrintStream(printed, true));
			try {
				Main.main(args);
			} finally {
				System.setOut(stdout);
			}
			assertTrue(printed.toString().startsWith("usage: java -jar jar-tool.jar"), printed.toString());
			assertFalse(out.exists());
		}
	}

	private File classJar() throws Exception {
		// Real bytecode taken from the test classpath, plus an entry under META-INF/versions
		// holding non-class bytes.
		final String name = "com/dorralin/jar_tool/DexTool.class";
		return jar("classes.jar", JarEntry.DEFLATED, name, readAll(getClass().getResourceAsStream("/" + name)),
				"META-INF/versions/11/Bad.class", "not a class file");
	}

	@Test
	public void dexRunsDxOnMergedJar() throws Exception {
		final File out = new File(dir, "classes.dex");

		// The stubs/dx path resolves against the working directory.
		Main.main(new String[] { "-d", "stubs/dx", "-o", out.getPath(), classJar().getPath() });

		// Only the first four bytes are compared.
		assertEquals("dex\n", new String(Files.readAllBytes(out.toPath()), 0, 4, StandardCharsets.US_ASCII));
	}

	@Test
	public void dexFailureThrowsExitCode() throws Exception {
		// /bin/false always exits with status 1, the code the expected message carries.
		final String[] args = { "-d", "/bin/false", "-o", new File(dir, "classes.dex").getPath(), classJar().getPath() };

		assertEquals("Dx failed with exit code: 1", assertThrows(RuntimeException.class, () -> Main.main(args)).getMessage());
	}
}
