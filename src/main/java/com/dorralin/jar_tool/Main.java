/*
 * Parses the command line, merges every positional input jar into one jar and can then convert
 * that jar to dex. With -d, the merge goes to a temporary file that is deleted when the JVM exits,
 * multi-release version folders are left out, and dx writes the -o file. Without -d, the merge
 * writes -o directly. Parse errors, such as no input jars or a missing -o, print usage instead of
 * running.
 */
package com.dorralin.jar_tool;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.jar.JarFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {
	public static void main(String[] inputArgs) throws Exception {
		final Options options = new Options();
		options.addOption(Option.builder("o").argName("OUTPUT_FILE").longOpt("output").numberOfArgs(1).required().build());
		options.addOption(
						Option.builder("d").argName("PATH_TO_DX").longOpt("dex").numberOfArgs(1)
								.desc("Convert to Android dex archive. PATH_TO_DX should point to dx tool from Android SDK." +
										" e.g. /home/user/Android/Sdk/build-tools/29.0.3/dx")
										.build());

		final CommandLineParser parser = new DefaultParser();
		try {
			CommandLine args = parser.parse(options, inputArgs);
			// The positional arguments left after the options are the input jars.
			if (args.getArgList().isEmpty()) {
				throw new ParseException("There needs to be at least 1 input jar");
			}

			final File jarWriterOut;
			final ArrayList<PathMatcher> excludePaths = new ArrayList<PathMatcher>();
			if (args.hasOption("dex")) {
				// Merge into a temporary jar first, leaving out multi-release class files
				jarWriterOut = File.createTempFile("scjar", ".jar");
				jarWriterOut.deleteOnExit();
				excludePaths.add(FileSystems.getDefault().getPathMatcher("glob:META-INF/versions/*/**"));
			} else {
				jarWriterOut = new File(args.getOptionValue("output"));
			}

			// The writer is closed, which writes the merged services, before dx reads the
			// temporary file.
			try (JarWriter writer = new JarWriter(jarWriterOut, excludePaths)) {
				for (String arg : args.getArgList()) {
					// Each input jar is closed once it has been copied, and the order on the
					// command line decides which duplicate entry is kept.
					try (JarFile input = new JarFile(arg)) {
						writer.addJar(input);
					}
				}
			}

			if (args.hasOption("dex")) {
				DexTool dexTool = new DexTool(new File(args.getOptionValue("dex")));
				dexTool.convertToDex(jarWriterOut, new File(args.getOptionValue("output")));
			}
		} catch (ParseException e) {
			final HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "java -jar jar-tool.jar [OPTIONS] INPUT_JAR...", options);
		}
	}
}
