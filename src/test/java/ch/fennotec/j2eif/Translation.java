package ch.fennotec.j2eif;

import ch.fennotec.j2eif.control.CompilationLogger;
import ch.fennotec.j2eif.control.J2Eif;
import ch.fennotec.j2eif.control.ProjectData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One run of J2Eif.compile, as the Compilation tab starts it, on Java sources written to a
 * temporary folder; keeps the log, the outcome and the Eiffel output directory.
 */
class Translation implements CompilationLogger {

	final StringBuilder log = new StringBuilder();
	Boolean success;
	final File sources;
	final File output;
	final ProjectData data = new ProjectData();

	/**
	 * @param files Pairs of a path below the source folder and its Java text
	 */
	Translation(String... files) throws IOException {
		sources = Files.createTempDirectory("j2eif-src").toFile();
		for (int i = 0; i < files.length; i += 2) {
			write(sources, files[i], files[i + 1]);
		}
		output = new File(Files.createTempDirectory("j2eif-out").toFile(), "eiffel");
		data.addSourceEntry(sources, false);
		data.setCreateEiffelSource(true);
		data.setEiffelSourceDirectory(output.getPath());
	}

	static void write(File dir, String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	Translation compile() {
		new J2Eif(data, this).compile();
		return this;
	}

	/**
	 * The text of a file the translation wrote, "" when it is missing.
	 */
	String file(String name) throws IOException {
		File f = new File(output, name);
		return f.isFile() ? Files.readString(f.toPath()) : "";
	}

	public void log(String message, int level) {
		log.append(message).append('\n');
	}

	public void compilationDone(boolean successful) {
		success = successful;
	}
}
