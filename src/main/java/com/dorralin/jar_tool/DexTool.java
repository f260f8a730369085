/*
 * Runs an external dx executable to turn a class archive into a dex archive with minimum SDK 26,
 * sharing this process's console output and failing on a nonzero exit.
 */
package com.dorralin.jar_tool;

import java.io.File;
import java.io.IOException;

public class DexTool {
	private File dxPath;

	public DexTool(File dxPath) {
		this.dxPath = dxPath;
	}

	public void convertToDex(File input, File output) throws IOException, InterruptedException {
		final Process process = new ProcessBuilder(
				dxPath.getAbsolutePath(),
				"--min-sdk-version=26",
				"--dex",
				"--output=" + output.getAbsolutePath(),
				input.getAbsolutePath())
				.redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT)
				.start();
		// This blocks until dx finishes; its exit code is the only sign of failure that is
		// checked.
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new RuntimeException("Dx failed with exit code: " + Integer.toString(exitCode));
		}
	}
}
