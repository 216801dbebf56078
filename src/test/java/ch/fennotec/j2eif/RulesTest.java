package ch.fennotec.j2eif;

import static ch.fennotec.j2eif.J2EifTest.assertContains;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of the passes that the Eiffel output rests on, read from one translation of
 * src/test/resources/rules.
 */
@RunWith(EquinoxRunner.class)
public class RulesTest {

	private static Translation t;

	@BeforeClass
	public static void translate() throws Exception {
		t = new Translation();
		t.data.getSourceEntries().clear();
		t.data.addSourceEntry(new File("src/test/resources/rules"), false);
		t.compile();
		assertEquals(t.log.toString(), true, t.success);
	}

	@Test
	public void jumpsBecomeFlags() throws Exception {
		String loops = t.file("r_loops_static.e");
		// return inside while (true): the loop runs until the return flag is set
		assertContains(loops, "until\n\t\t\t\tnot ((not l_etmp_return_flag_1_boolean))\n\t\t\tloop\n"
				+ "\t\t\t\tif (a_a.item (l_i_integer_32) = a_x) then\n\t\t\t\t\tl_etmp_return_flag_1_boolean := True\n"
				+ "\t\t\t\t\tResult := l_i_integer_32\n\t\t\t\tend\n\t\t\t\tif (not l_etmp_return_flag_1_boolean) then\n"
				+ "\t\t\t\t\tl_i_integer_32 := (l_i_integer_32 + 1)");
		// continue in a do-while leaves the body's once-loop and still reaches the condition
		assertContains(loops, "if ((l_n_integer_32 \\\\ 2) = 1) then\n\t\t\t\t\t\tl_etmp_break_flag_1_boolean := True",
				"if (not l_etmp_break_flag_1_boolean) then\n\t\t\t\t\t\tl_s_integer_32 := (l_s_integer_32 + l_n_integer_32)",
				"\t\t\t\tend\n\t\t\t\tl_etmp_dowhile_first_1_boolean := False\n\t\t\tend\n\t\t\tResult := l_s_integer_32");
		// a labeled break stops the inner and the outer loop, and skips the outer updater
		assertContains(loops, "not (((not l_etmp_break_flag_1_boolean) and then (l_i_integer_32 < a_m.field_length)))",
				"not (((not l_etmp_break_flag_1_boolean) and then (l_j_integer_32 < a_m.item (l_i_integer_32).field_length)))",
				"if (not l_etmp_break_flag_1_boolean) then\n\t\t\t\t\tl_i_integer_32 := (l_i_integer_32 + 1)");
	}

	@Test
	public void expressions() throws Exception {
		String exprs = t.file("r_exprs.e");
		assertContains(exprs, "method_fold: INTEGER_32\n\t\tdo\n\t\t\tResult := 7\n",
				"l_etmp_postfix_1_integer_32 := field_x\n\t\t\tfield_x := (field_x + 1)\n\t\t\tl_z_integer_32 := (l_etmp_postfix_1_integer_32 * 2)",
				"l_k_integer_32 := ((a_c).code + 1)", "Result := ((a_i + (a_b).to_integer_32) - l_k_integer_32).to_integer_64",
				"l_s_java_lang_string := (create {JAVA_CAST [JAVA_LANG_STRING]}).cast ((a_l.method_get (0)))",
				"Result := (attached {JAVA_LANG_STRING} a_o)",
				"(create {JAVA_LANG_ILLEGALSTATEEXCEPTION}.make_java_lang_illegalstateexception).raise",
				"l_p_integer_32 := a_n\n\t\t\tl_q_integer_32 := (l_p_integer_32 + 1)",
				"Result := (create {JAVA_LANG_STRING}.make_java_lang_string_array_character_32 (create {JAVA_ARRAY [CHARACTER_32]}.make_from_string (\"n\")))"
						+ ".method_concat ((create {JAVA_LANG_STRING_STATIC}).method_valueOf_integer_32 (l_q_integer_32))"
						+ ".method_concat ((create {JAVA_LANG_STRING_STATIC}).method_valueOf_java_lang_object (a_o))",
				"l_v_integer_32 := ((create {JAVA_CAST [JAVA_LANG_INTEGER]}).cast (l_etmp_enhanced_iterator_1_java_util_iterator.method_next)).method_intValue",
				"l_c_java_lang_integer := (create {JAVA_LANG_INTEGER_STATIC}).method_valueOf_integer_32 ((l_c_java_lang_integer.method_intValue + l_v_integer_32))",
				"method_over_integer_32 (a_i: INTEGER_32): INTEGER_32", "method_over_java_lang_string (a_s: JAVA_LANG_STRING): INTEGER_32");
		// class literals: forName with the binary name, a primitive type's wrapper's TYPE
		String forName = "(create {JAVA_LANG_CLASS_STATIC}).method_forName_java_lang_string (create {JAVA_LANG_STRING}"
				+ ".make_java_lang_string_array_character_32 (create {JAVA_ARRAY [CHARACTER_32]}.make_from_string (\"";
		assertContains(exprs, "l_k_java_lang_class := " + forName + "r.Exprs\")))\n", forName + "r.Exprs$Inner\")))",
				forName + "[I\")))", "(create {JAVA_LANG_INTEGER_STATIC}).field_TYPE.item>>");
	}

	@Test
	public void arrayCreations() throws Exception {
		// every dimension given is created by a routine of the class, the others stay Void
		String exprs = t.file("r_exprs.e");
		assertContains(exprs, "l_grid_array_array_integer_32 := etmp_array_r_exprs_1 (2, 3)\n",
				"create {JAVA_ARRAY [ JAVA_ARRAY [ JAVA_LANG_STRING ] ]}.make (a_n), etmp_array_r_exprs_2 (a_n, 2, a_n)>>",
				"etmp_array_r_exprs_1 (a_dimension_1: INTEGER_32; a_dimension_2: INTEGER_32): JAVA_ARRAY [ JAVA_ARRAY [ INTEGER_32 ] ]\n",
				"\t\tdo\n\t\t\tcreate Result.make (a_dimension_1)\n\t\t\tfrom\n\t\t\t\tl_index_1 := 0\n\t\t\tuntil\n"
						+ "\t\t\t\tl_index_1 >= a_dimension_1\n\t\t\tloop\n"
						+ "\t\t\t\tResult.put (create {JAVA_ARRAY [ INTEGER_32 ]}.make (a_dimension_2), l_index_1)\n"
						+ "\t\t\t\tl_index_1 := l_index_1 + 1\n\t\t\tend\n\t\tend\n",
				"\t\t\t\tl_array_2 := create {JAVA_ARRAY [ JAVA_ARRAY [ JAVA_LANG_STRING ] ]}.make (a_dimension_2)\n"
						+ "\t\t\t\tResult.put (l_array_2, l_index_1)\n\t\t\t\tfrom\n",
				"\t\t\t\t\tl_array_2.put (create {JAVA_ARRAY [ JAVA_LANG_STRING ]}.make (a_dimension_3), l_index_2)\n"
						+ "\t\t\t\t\tl_index_2 := l_index_2 + 1\n\t\t\t\tend\n\t\t\t\tl_index_1 := l_index_1 + 1\n\t\t\tend\n");
	}

	@Test
	public void fieldInitializers() throws Exception {
		assertContains(t.file("r_exprs.e"), "make_r_exprs\n\t\tdo\n\t\t\tmake_java_lang_object\n\t\t\tfield_y := (field_x + 6)\n");
		assertContains(t.file("r_exprs_static.e"), "once (\"PROCESS\")\n\t\t\tfield_K.put (6)\n\t\t\tfield_a.put (1)\n\t\t\tfield_a.put (2)\n",
				"field_a: CELL [INTEGER_32]\n\t\tonce (\"PROCESS\")\n\t\t\tcreate Result.put (0)");
		// a static block with a local, a loop and a switch, then a static field set with ?:
		assertContains(t.file("r_tables_static.e"), "static_initialize\n\t\t\t-- The static initializer.\n\t\tlocal\n"
				+ "\t\t\tl_t_array_integer_32: JAVA_ARRAY [ INTEGER_32 ]\n\t\t\tl_i_integer_32: INTEGER_32\n",
				"\t\tonce (\"PROCESS\")\n\t\t\tl_t_array_integer_32 := create {JAVA_ARRAY [ INTEGER_32 ]}.make (4)\n\t\t\tfrom\n"
				+ "\t\t\t\tl_i_integer_32 := 0\n\t\t\tuntil\n\t\t\t\tnot ((l_i_integer_32 < l_t_array_integer_32.field_length))\n\t\t\tloop\n",
				"if (l_etmp_switch_matched_1_boolean or else (l_i_integer_32 = 0)) then",
				"\t\t\tend\n\t\t\tfield_SQUARES.put (l_t_array_integer_32)\n\t\t\tif (field_SQUARES.item.field_length > 3) then\n"
				+ "\t\t\t\tl_etmp_shortif_1_java_lang_string := ",
				"\t\t\tend\n\t\t\tfield_kind.put (l_etmp_shortif_1_java_lang_string)\n\t\tend\n");
		// side effects in field initializers and an instance block keep the source order
		String next = "l_etmp_postfix_1_integer_32 := (create {R_IDS_STATIC}).field_next.item;\n"
				+ "\t\t\t(create {R_IDS_STATIC}).field_next.put (((create {R_IDS_STATIC}).field_next.item + 1))\n";
		assertContains(t.file("r_ids.e"), "make_java_lang_object\n\t\t\t" + next + "\t\t\tfield_id := l_etmp_postfix_1_integer_32\n\t\t\t"
				+ next + "\t\t\tl_k_integer_32 := l_etmp_postfix_1_integer_32\n\t\t\tfield_copy := l_k_integer_32\n\t\tend\n");
		assertContains(t.file("r_ids_static.e"), "once (\"PROCESS\")\n\t\t\tl_etmp_postfix_1_integer_32 := field_next.item\n"
				+ "\t\t\tfield_next.put ((field_next.item + 1))\n\t\t\tfield_first.put (l_etmp_postfix_1_integer_32)\n\t\tend\n");
	}

	@Test
	public void switches() throws Exception {
		// the switch expression is evaluated once, into a temporary the cases compare
		assertContains(t.file("r_switches.e"), "l_etmp_switch_value_1_integer_32 := method_next\n",
				"if (l_etmp_switch_matched_1_boolean or else (l_etmp_switch_value_1_integer_32 = 1)) then");
		// a default before another case runs only when no label matches, and falls through
		assertContains(t.file("r_switches_static.e"), "if (l_etmp_switch_matched_1_boolean or else ((a_x /= 1) and then (a_x /= 2))) then\n"
				+ "\t\t\t\t\t\tl_etmp_switch_matched_1_boolean := True\n\t\t\t\t\t\tl_r_integer_32 := 5\n\t\t\t\t\tend\n"
				+ "\t\t\t\t\tif (l_etmp_switch_matched_1_boolean or else (a_x = 2)) then");
	}

	@Test
	public void iterations() throws Exception {
		// a Queue inherits iterator() from Collection, a super interface
		assertContains(t.file("r_iterations_static.e"), "l_etmp_enhanced_iterator_1_java_util_iterator := a_q.method_iterator\n",
				"not (l_etmp_enhanced_iterator_1_java_util_iterator.method_hasNext)");
	}

	@Test
	public void compoundAssignments() throws Exception {
		// the side effects in the target of a compound assignment run once, its parts go through temporaries
		assertContains(t.file("r_compounds.e"), "\t\t\tl_etmp_compound_1_array_integer_32 := a_b\n"
				+ "\t\t\tl_etmp_postfix_1_integer_32 := l_i_integer_32\n\t\t\tl_i_integer_32 := (l_i_integer_32 + 1)\n"
				+ "\t\t\tl_etmp_compound_2_integer_32 := l_etmp_postfix_1_integer_32\n\t\t\tl_etmp_compound_1_array_integer_32.put ("
				+ "(l_etmp_compound_1_array_integer_32.item (l_etmp_compound_2_integer_32) + 2), l_etmp_compound_2_integer_32)\n",
				"\t\t\tl_etmp_compound_3_r_compounds := method_next\n"
				+ "\t\t\tl_etmp_compound_3_r_compounds.set_field_n ((l_etmp_compound_3_r_compounds.field_n - 3))\n");
	}

	@Test
	public void hoistedLocals() throws Exception {
		// a ?: in a loop condition is computed where the loop tests it; after && only when needed
		String hoists = t.file("r_hoists_static.e");
		assertContains(hoists, "\t\t\tfrom\n\t\t\t\tif (l_i_integer_32 < a_a.field_length) then",
				"l_etmp_condition_1_boolean := l_etmp_shortif_1_boolean\n\t\t\tuntil\n\t\t\t\tnot (l_etmp_condition_1_boolean)",
				"l_i_integer_32 := (l_i_integer_32 + 1)\n\t\t\t\tif (l_i_integer_32 < a_a.field_length) then",
				"l_etmp_condition_1_boolean := l_etmp_shortif_2_boolean\n\t\t\tend\n",
				"if (a_s /= Void) then\n\t\t\t\tif a_trim then");
	}

	@Test
	public void localClassCaptures() throws Exception {
		String cell = t.file("r_captures_1cell.e");
		// this(...) passes the captured value on
		assertContains(cell, "make_r_captures_1cell_integer_32 (a_x, a_etmp_outer_r_captures_1cell, 1)");
		// creations inside the class, and before the nested class's declaration, pass the field
		assertContains(cell, "make_r_captures_1cell_integer_32 (field_x, field_etmp_outer_r_captures_1cell, (field_n + field_x))",
				"make_r_captures_1cell_peek (field_x, Current)");
		// a field of the enclosing local class is read through the outer link, not copied in
		assertContains(t.file("r_captures_1cell_peek.e"),
				"make_r_captures_1cell_peek (a_x: INTEGER_32; a_etmp_outer_r_captures_1cell_peek: R_CAPTURES_1CELL)");
	}
}
