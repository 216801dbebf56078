package ch.fennotec.j2eif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.fennotec.j2eif.control.CompilationLogger;
import ch.fennotec.j2eif.control.J2Eif;
import ch.fennotec.j2eif.control.ProjectData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class J2EifTest {

	@Test
	public void smoke() throws Exception {
		File src = Files.createTempDirectory("j2eif-src").toFile();
		new File(src, "p").mkdirs();
		Files.writeString(new File(src, "p/Main.java").toPath(), "package p; public class Main { public static void main(String[] a) { int x = 1; } }");
		File out = new File(Files.createTempDirectory("j2eif-out").toFile(), "eiffel");
		ProjectData data = new ProjectData();
		data.addSourceEntry(src, false);
		data.setCreateEiffelSource(true);
		data.setEiffelSourceDirectory(out.getPath());
		final StringBuilder log = new StringBuilder();
		final boolean[] done = new boolean[2];
		new J2Eif(data, new CompilationLogger() {
			public void log(String message, int level) {
				log.append(message).append('\n');
			}
			public void compilationDone(boolean successful) {
				done[0] = true;
				done[1] = successful;
			}
		}).compile();
		System.out.println(log);
		assertTrue(done[0]);
		assertEquals(log.toString(), true, done[1]);
	}
}
