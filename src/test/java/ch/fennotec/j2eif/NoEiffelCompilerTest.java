package ch.fennotec.j2eif;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;

import ch.fennotec.j2eif.control.J2Eif;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Without the stand-ins on the PATH there is no EiffelStudio. The compiler search runs once per
 * JVM, so pom.xml runs this class in a surefire execution of its own, without stubs/ on the PATH.
 */
@RunWith(EquinoxRunner.class)
public class NoEiffelCompilerTest {

	@Test
	public void binaryNeedsAnEiffelCompiler() throws Exception {
		boolean reg = false;
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			reg |= new File(dir, "reg").canExecute();
		}
		assumeTrue("a reg command is on the PATH", !reg);
		Translation t = new Translation("app/Main.java", "package app;\npublic class Main {\n}\n");
		t.data.setCreateBinary(true);
		t.data.setBinaryDirectory(new File(t.output.getParentFile(), "bin").getPath());
		t.data.setBinaryMainClass("app.Main");
		String problems = new J2Eif(t.data, t).validate();
		assertTrue(problems, problems != null && problems.contains("No usable Eiffel compiler has been found"));
	}
}
