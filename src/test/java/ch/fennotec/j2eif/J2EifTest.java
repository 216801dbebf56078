/*
 * Runs the full translation through the Translation helper and checks the generated Eiffel text by
 * substring. translatesProject covers the sample project in src/test/resources/project;
 * compileErrorFails checks that a Java type error stops the run before the output directory
 * exists; onlyReferencedEntriesFollowTheMainClass checks that classes from an entry added with
 * true are translated only when the main class uses them.
 */
package ch.fennotec.j2eif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The job of the Output tab's "Create Eiffel Source Code": J2Eif.compile turns a Java project into
 * Eiffel source in the chosen directory.
 */
@RunWith(EquinoxRunner.class)
public class J2EifTest {

	@Test
	public void translatesProject() throws Exception {
		Translation t = new Translation();
		// Drops the entries Translation set up, so only the sample project is translated.
		t.data.getSourceEntries().clear();
		t.data.addSourceEntry(new File("src/test/resources/project"), false);
		t.data.setBinaryMainClass("p.Main");
		t.compile();
		assertEquals(t.log.toString(), true, t.success);
		// Each listed class must yield two files, the class and a _static companion; names are the
		// package and class in lower case joined by an underscore, extended for classes such as
		// p_main_counter and p_main_1.
		for (String name : new String[] {"p_shape", "p_figure", "p_square", "p_color", "p_main", "p_main_counter", "p_main_1"}) {
			assertTrue(name, new File(t.output, name + ".e").isFile());
			assertTrue(name, new File(t.output, name + "_static.e").isFile());
		}
		// The snippets pin down the generated form: a static field is reached as field_created
		// through a new P_FIGURE_STATIC object, and a String literal becomes a JAVA_LANG_STRING
		// built from a CHARACTER_32 array.
		assertContains(t.file("p_figure.e"), "deferred class\n\tP_FIGURE\n\ninherit\n\tJAVA_LANG_OBJECT\n\n\tP_SHAPE",
				"(create {P_FIGURE_STATIC}).field_created.put (((create {P_FIGURE_STATIC}).field_created.item + 1))");
		assertContains(t.file("p_square.e"), "class\n\tP_SQUARE\n\ninherit\n\tP_FIGURE\n\ncreate\n\tmake_p_square",
				"make_p_figure (create {JAVA_LANG_STRING}.make_java_lang_string_array_character_32 (create {JAVA_ARRAY [CHARACTER_32]}.make_from_string (\"square\")))",
				"Result := (field_side * field_side).to_double");
		assertContains(t.file("p_main_static.e"), "method_main (a_args: JAVA_ARRAY [ JAVA_LANG_STRING ])",
				"method_add ((create {JAVA_LANG_INTEGER_STATIC}).method_valueOf_integer_32 (3))",
				"l_first_integer_32 := ((create {JAVA_CAST [JAVA_LANG_INTEGER]}).cast ((l_list_java_util_list.method_get (0)))).method_intValue",
				"create {P_SQUARE}.make_p_square (l_first_integer_32)", "create {P_MAIN_1}.make_p_main_1",
				"(create {P_MAIN_COUNTER}.make_p_main_counter (create {P_MAIN}.make_p_main)).method_next",
				"method_name ((create {P_COLOR_STATIC}).field_RED.item)", "Result := l_s_integer_32");
		assertContains(t.file("p_main_counter.e"), "Result := (a_i + field_etmp_outer_p_main_counter.field_offset)");
		assertContains(t.file("p_main_1.e"), "(create {P_MAIN_STATIC}).field_total.put (((create {P_MAIN_STATIC}).field_total.item + 1))");
		// The launcher must call the main class's method_main, which shows that setBinaryMainClass
		// picks the entry point.
		assertContains(t.file("javalauncher.e"), "\t\t\t(create { P_MAIN_STATIC }).method_main (l_args)\n");
		assertContains(t.file("J2EifProject.ecf"), "<root feature=\"make\" class=\"JAVALAUNCHER\"/>");
	}

	@Test
	public void compileErrorFails() throws Exception {
		// A failed Java compile is logged with file name and line, and nothing is written.
		Translation t = new Translation("q/Broken.java", "package q;\n\npublic class Broken {\n\tint x = \"text\";\n}\n").compile();
		assertEquals(false, t.success);
		assertContains(t.log.toString(), "Error: Broken.java, line 4: Type mismatch");
		assertEquals(false, t.output.exists());
	}

	@Test
	public void onlyReferencedEntriesFollowTheMainClass() throws Exception {
		Translation t = new Translation("q/Main.java", "package q;\n\npublic class Main {\n\tpublic static void main(String[] a) {\n\t\tnew Used();\n\t}\n}\n");
		File library = new File(t.sources.getParentFile(), "library");
		Translation.write(library, "q/Used.java", "package q;\n\npublic class Used {\n}\n");
		Translation.write(library, "q/Unused.java", "package q;\n\npublic class Unused {\n}\n");
		// Replaces the default entry: library is added with true and the test sources with false;
		// of library's two classes, only Used, which Main creates, is expected in the output.
		t.data.getSourceEntries().clear();
		t.data.addSourceEntry(library, true);
		t.data.addSourceEntry(t.sources, false);
		t.compile();
		assertEquals(t.log.toString(), true, t.success);
		assertContains(t.file("q_main_static.e"), "create {Q_USED}.make_q_used");
		assertEquals(true, new File(t.output, "q_used.e").isFile());
		assertEquals(false, new File(t.output, "q_unused.e").exists());
	}

	static void assertContains(String text, String... parts) {
		for (String part : parts) {
			// The message prints the whole text, so a failing run shows what was generated.
			assertTrue("missing: " + part + "\nin:\n" + text, text.contains(part));
		}
	}
}
