/*
 * Tests the binary-building path of J2Eif. A one-class project is compiled with binary creation
 * on, and the tests check which files land in the binary directory, what a second build into a now
 * non-empty directory does, and how an unknown main class fails. binaryProject sets the shared
 * options; each test then calls compile on the Translation and reads its success flag and log.
 */
package ch.fennotec.j2eif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.fennotec.j2eif.control.J2Eif;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * "Create Binary" with the stand-ins for the registry tool and EiffelStudio (stubs/ on the PATH,
 * see pom.xml).
 */
@RunWith(EquinoxRunner.class)
public class BinaryTest {

	/**
	 * Builds a project whose Main has an empty main method, a temporary library directory holding
	 * x.dll, and a binary directory named "bin" inside a fresh temporary directory; only mainClass
	 * varies.
	 */
	private static Translation binaryProject(String mainClass) throws Exception {
		Translation t = new Translation("app/Main.java",
				"package app;\npublic class Main {\n\tpublic static void main(String[] args) {\n\t}\n}\n");
		File libraries = Files.createTempDirectory("j2eif-lib").toFile();
		Translation.write(libraries, "x.dll", "a library");
		t.data.setCreateBinary(true);
		t.data.setBinaryDirectory(new File(Files.createTempDirectory("j2eif-bin").toFile(), "bin").getPath());
		t.data.setBinaryMainClass(mainClass);
		t.data.addLibraryEntry(new File(libraries, "x.dll"));
		return t;
	}

	@Test
	public void binaryWithLibrariesThenMeltedBesideItInANewDirectory() throws Exception {
		Translation t = binaryProject("app.Main");
		// validate returns null when the settings are accepted.
		assertNull(new J2Eif(t.data, t).validate());
		File bin = t.data.getBinaryDirectory();

		t.compile();
		assertEquals(t.log.toString(), Boolean.TRUE, t.success);
		assertTrue(new File(bin, "J2EifBinary.exe").isFile());
		assertTrue(new File(bin, "x.dll").isFile());
		// With optimization on, no melted file is expected next to the executable.
		assertFalse(new File(bin, "J2EifProject.melted").exists());

		// bin is no longer empty: the second binary goes to "bin (2)", with its melted code.
		t.data.setDisableOptimization(true);
		t.compile();
		// The second directory's name is the first one's with " (2)" appended.
		File bin2 = new File(bin.getParentFile(), "bin (2)");
		assertEquals(t.log.toString(), Boolean.TRUE, t.success);
		assertTrue(new File(bin2, "J2EifBinary.exe").isFile());
		assertTrue(new File(bin2, "J2EifProject.melted").isFile());
		assertTrue(new File(bin2, "x.dll").isFile());
	}

	@Test
	public void missingMainClass() throws Exception {
		Translation t = binaryProject("app.Missing").compile();
		assertEquals(Boolean.FALSE, t.success);
		assertTrue(t.log.toString(), t.log.indexOf("main class \"app.Missing\" not found") >= 0);
		// A failed main class lookup must not leave the binary directory behind.
		assertFalse(t.data.getBinaryDirectory().exists());
	}
}
