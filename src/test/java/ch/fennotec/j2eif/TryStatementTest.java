/*
 * Translates small classes with try statements and checks the Eiffel text. Each try becomes a
 * routine etmp_try_<class>_<n> driven by etmp_state. Its rescue clause tests the exception against
 * each catch type, then sets the state and retries; the finally code runs on both paths. Locals
 * the try assigns are passed in, copied and returned in a TUPLE, which the caller unpacks. Each
 * test builds its own Translation, requires success and asserts exact fragments.
 */
package ch.fennotec.j2eif;

import static ch.fennotec.j2eif.J2EifTest.assertContains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Try statements become routines of their own, with rescue and retry (EiffelFileWriter).
 */
@RunWith(EquinoxRunner.class)
public class TryStatementTest {

	@Test
	public void returnFromCatchInLoopWithFinally() throws Exception {
		// A return inside a catch, inside a for loop, with a finally: the return flag and Result
		// must cross the routine boundary, and tries++ must run on the normal and on the
		// exceptional path.
		Translation t = new Translation("p/Finder.java", "package p;\npublic class Finder {\n\tint tries;\n"
				+ "\tint find(int[] values, int limit) {\n\t\tint found = -1;\n"
				+ "\t\tfor (int i = 0; i < values.length; i++) {\n"
				+ "\t\t\ttry {\n\t\t\t\tfound = values[i];\n"
				+ "\t\t\t\tif (found > limit) {\n\t\t\t\t\tthrow new IllegalStateException();\n\t\t\t\t}\n"
				+ "\t\t\t} catch (IllegalStateException e) {\n\t\t\t\treturn limit;\n"
				+ "\t\t\t} finally {\n\t\t\t\ttries++;\n\t\t\t}\n"
				+ "\t\t}\n\t\treturn found;\n\t}\n}\n").compile();
		assertEquals(t.log.toString(), Boolean.TRUE, t.success);
		// The try routine sets this flag; the loop condition and the code after the call test it.
		String flag = "l_etmp_return_flag_1_boolean";
		// The try routine's result type, holding found, the return flag and the method's result in
		// the order the caller reads them back.
		String tuple = "TUPLE [l_found_integer_32: INTEGER_32; " + flag + ": BOOLEAN; etmp_result: INTEGER_32]";
		// State 0 runs the try body and state 1 the catch body after retry. State -1 is set before
		// the finally code, so the rescue clause skips the finally increment if that code fails.
		assertContains(t.file("p_finder.e"),
				// the call, in the loop, and the values handed back
				"\t\t\t\tetmp_try_p_finder_1_out := etmp_try_p_finder_1 (a_values, l_i_integer_32, l_found_integer_32, a_limit, " + flag + ", Result)\n"
						+ "\t\t\t\tl_found_integer_32 := etmp_try_p_finder_1_out.l_found_integer_32\n"
						+ "\t\t\t\t" + flag + " := etmp_try_p_finder_1_out." + flag + "\n"
						+ "\t\t\t\tResult := etmp_try_p_finder_1_out.etmp_result\n"
						+ "\t\t\t\tif (not " + flag + ") then\n",
				"not (((not " + flag + ") and then (l_i_integer_32 < a_values.field_length)))",
				// the routine: read values as arguments, assigned ones copied and handed back
				"\tetmp_try_p_finder_1 (a_values: JAVA_ARRAY [ INTEGER_32 ]; l_i_integer_32: INTEGER_32; a_l_found_integer_32: INTEGER_32; a_limit: INTEGER_32; a_"
						+ flag + ": BOOLEAN; a_etmp_result: INTEGER_32): " + tuple + "\n",
				"\t\tdo\n\t\t\tif etmp_state = 0 then\n\t\t\t\tl_found_integer_32 := a_l_found_integer_32\n",
				"\t\t\t\tl_found_integer_32 := a_values.item (l_i_integer_32)\n",
				"\t\t\telseif etmp_state = 1 then\n\t\t\t\t" + flag + " := True\n\t\t\t\tetmp_result := a_limit\n\t\t\tend\n"
						+ "\t\t\tetmp_state := -1\n\t\t\tfield_tries := (field_tries + 1)\n"
						+ "\t\t\tResult := [l_found_integer_32, " + flag + ", etmp_result]\n",
				"\t\trescue\n\t\t\tif etmp_state = 0 then\n"
						+ "\t\t\t\tetmp_exception := (create {EXCEPTION_MANAGER_FACTORY}).exception_manager.last_exception.original\n"
						+ "\t\t\t\tif attached {JAVA_LANG_ILLEGALSTATEEXCEPTION} etmp_exception as etmp_caught_1 then\n"
						+ "\t\t\t\t\tl_e_java_lang_illegalstateexception := etmp_caught_1\n"
						+ "\t\t\t\t\tetmp_state := 1\n\t\t\t\t\tretry\n\t\t\t\tend\n\t\t\tend\n"
						+ "\t\t\tif etmp_state >= 0 then\n\t\t\t\tfield_tries := (field_tries + 1)\n\t\t\tend\n\t\tend\n");
	}

	@Test
	public void noCatchClauseFits() throws Exception {
		// IllegalStateException matches no catch clause, so the exception must leave the try
		// routine after the rescue clause ends.
		Translation t = new Translation("p/Checker.java", "package p;\npublic class Checker {\n"
				+ "\tstatic void check(String s) {\n"
				+ "\t\ttry {\n\t\t\tthrow new IllegalStateException(s);\n"
				+ "\t\t} catch (IllegalArgumentException e) {\n\t\t\tSystem.out.println(e);\n\t\t}\n\t}\n}\n").compile();
		assertEquals(t.log.toString(), Boolean.TRUE, t.success);
		String text = t.file("p_checker_static.e");
		// check is static, so its try routine sits in p_checker_static.e and takes only the
		// argument it reads.
		assertContains(text, "\t\tdo\n\t\t\tetmp_try_p_checker_1 (a_s)\n\t\tend\n",
				"\tetmp_try_p_checker_1 (a_s: JAVA_LANG_STRING)\n",
				"\t\t\tif etmp_state = 0 then\n\t\t\t\t(create {JAVA_LANG_ILLEGALSTATEEXCEPTION}",
				// the only test is the catch clause's; anything else ends the rescue clause and propagates
				"\t\t\t\tif attached {JAVA_LANG_ILLEGALARGUMENTEXCEPTION} etmp_exception as etmp_caught_1 then\n"
						+ "\t\t\t\t\tl_e_java_lang_illegalargumentexception := etmp_caught_1\n"
						+ "\t\t\t\t\tetmp_state := 1\n\t\t\t\t\tretry\n\t\t\t\tend\n\t\t\tend\n\t\tend\n");
		// An else branch would handle exceptions that no catch clause names.
		assertFalse(text, text.contains("else\n"));
		// The instance class gets no copy of the try routine.
		assertFalse(t.file("p_checker.e").contains("etmp_try"));
	}
}
