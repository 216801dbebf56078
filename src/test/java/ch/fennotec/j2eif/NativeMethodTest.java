/*
 * Checks how native methods are translated against two DLLs built during the test and a
 * replacement body placed in resources/OpenJDK/native. Native code is imported again before
 * compiling, so the replacement is seen. It is imported once more after the file is deleted, so
 * later tests in the JVM see the folder as before. The asserts cover four outcomes: a DLL export
 * becomes a dllwin external, a symbol in two DLLs logs a warning and uses b.dll, a replacement
 * body is copied in, and an unresolved method raises UnsatisfiedLinkError.
 */
package ch.fennotec.j2eif;

import static ch.fennotec.j2eif.J2EifTest.assertContains;
import static org.junit.Assert.assertEquals;

import ch.fennotec.j2eif.model.EiffelCompiler;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Input tab's "Libraries (*.dll)": native methods call what the library DLLs export (built
 * here with the mingw cross compiler), else their replacement code, else raise
 * UnsatisfiedLinkError.
 */
@RunWith(EquinoxRunner.class)
public class NativeMethodTest {

	@Test
	public void translatesNativeMethods() throws Exception {
		// Four natives, one per outcome: add(int,int) only in a.dll, print in both DLLs, gone only
		// in the replacement file, add(long,long) nowhere.
		Translation t = new Translation("p/N.java", "package p;\npublic class N {\n"
				+ "\tstatic native int add(int a, int b);\n\tstatic native long add(long a, long b);\n"
				+ "\tnative void print(String s);\n\tnative double gone();\n}\n");
		// Every export maps to the one C function f; the translation only looks at the exported
		// names.
		File a = dll(t.sources, "a", "_Java_p_N_add__II@16=f\nJava_p_N_print=f\n");
		File b = dll(t.sources, "b", "Java_p_N_print=f\n");
		t.data.addLibraryEntry(a);
		t.data.addLibraryEntry(b);
		// Relative to the working directory, and named after gone's JNI symbol.
		File replacement = new File("resources/OpenJDK/native/Java_p_N_gone.e");
		replacement.getParentFile().mkdirs();
		Translation.write(replacement.getParentFile(), replacement.getName(), "do\n\tResult := {REAL_64} 1.5\nend\n");
		try {
			importNativeCode();
			t.compile();
		} finally {
			// The cleanup and the second import run even if compile throws, so the replacement
			// cannot reach other tests.
			replacement.delete();
			replacement.getParentFile().delete();
			importNativeCode();
		}
		// The log is the failure message, so a failed translation shows its errors.
		assertEquals(t.log.toString(), true, t.success);
		assertContains(t.log.toString(), "Warning: \"Java_p_N_print\" found in \"a.dll\" and in \"b.dll\" (used)");
		// Static natives go to p_n_static.e and pass a jclass; the decorated export becomes the
		// alias, while the unresolved overload raises with its undecorated JNI name.
		assertContains(t.file("p_n_static.e"),
				"method_add_integer_32_integer_32 (a_a: INTEGER_32; a_b: INTEGER_32): INTEGER_32\n\t\tdo\n"
				+ "\t\t\tResult := java_p_n_add__ii ({JAVA_LANG_OBJECT}.jni_env, Current, a_a, a_b)\n\t\tend\n\n"
				+ "\tjava_p_n_add__ii (env: POINTER; obj: ANY; a_a: INTEGER_32; a_b: INTEGER_32): INTEGER_32\n"
				+ "\t\texternal\n\t\t\t\"dllwin a.dll signature (JNIEnv *, jclass, jint, jint): jint use <jni.h>\"\n"
				+ "\t\talias\n\t\t\t\"_Java_p_N_add__II@16\"\n\t\tend\n",
				"method_add_integer_64_integer_64 (a_a: INTEGER_64; a_b: INTEGER_64): INTEGER_64\n\t\tdo\n"
				+ "\t\t\t(create {JAVA_LANG_UNSATISFIEDLINKERROR}.make_java_lang_unsatisfiedlinkerror_java_lang_string (create {JAVA_LANG_STRING}"
				+ ".make_java_lang_string_array_character_32 (create {JAVA_ARRAY [CHARACTER_32]}.make_from_string (\"Java_p_N_add__JJ\")))).raise\n");
		// print is an instance method, so it goes to p_n.e with a jobject and is bound to b.dll.
		assertContains(t.file("p_n.e"),
				"\t\t\tjava_p_n_print ({JAVA_LANG_OBJECT}.jni_env, Current, a_s)\n",
				"\tjava_p_n_print (env: POINTER; obj: ANY; a_s: JAVA_LANG_STRING)\n"
				+ "\t\texternal\n\t\t\t\"dllwin b.dll signature (JNIEnv *, jobject, jobject) use <jni.h>\"\n"
				+ "\t\talias\n\t\t\t\"Java_p_N_print\"\n",
				"\tmethod_gone: REAL_64\n\t\tdo\n\t\t\tResult := {REAL_64} 1.5\n\t\tend\n");
	}

	/**
	 * A 32-bit Windows DLL named name.dll whose exports, lines of a .def file, all stand for one
	 * function.
	 */
	private static File dll(File dir, String name, String exports) throws Exception {
		Translation.write(dir, name + ".c", "int f(void) { return 0; }\n");
		Translation.write(dir, name + ".def", "EXPORTS\n" + exports);
		File dll = new File(dir, name + ".dll");
		// The .def file makes the DLL export exactly the listed names; this needs
		// i686-w64-mingw32-gcc on the PATH.
		Process p = new ProcessBuilder("i686-w64-mingw32-gcc", "-shared", "-o", dll.getPath(), name + ".c", name + ".def")
				.directory(dir).inheritIO().start();
		// A non-zero exit status fails the test before any translation.
		assertEquals(0, p.waitFor());
		return dll;
	}

	/**
	 * Loads resources/OpenJDK/native again, which EiffelCompiler does once, when it is loaded.
	 */
	private static void importNativeCode() throws Exception {
		// The method is private and static, so it is made accessible and invoked with a null
		// receiver.
		Method method = EiffelCompiler.class.getDeclaredMethod("importNativeCode");
		method.setAccessible(true);
		method.invoke(null);
	}
}
