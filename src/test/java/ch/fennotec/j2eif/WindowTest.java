/*
 * Drives the SWT window directly: each test creates a J2EifGui, sets widgets as a user would, and
 * checks what ProjectDataConverter, the input tab and the compilation tab make of them. The save
 * test goes from the gui to ProjectData, to a file, and back into a fresh gui, comparing flat
 * lists of widget values. The private addFile is reached by reflection. The compile test pumps the
 * display's event loop until the compile button is enabled again.
 */
package ch.fennotec.j2eif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.fennotec.j2eif.control.ProjectData;
import ch.fennotec.j2eif.view.J2EifGui;
import ch.fennotec.j2eif.view.utilities.ProjectDataConverter;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The jobs of the window, through J2EifGui and its tabs as the application builds them.
 */
@RunWith(EquinoxRunner.class)
public class WindowTest {

	/**
	 * A new window for each test, since JUnit 4 creates one instance per test method.
	 */
	private final J2EifGui gui = new J2EifGui();

	@After
	public void dispose() {
		// Frees the window's native resources; the second window in the save test is disposed
		// separately.
		gui.shell.dispose();
	}

	@Test
	public void savedProjectOpensTheSame() throws Exception {
		// The checked state is the onlyReferenced flag; entries with and without it must both
		// survive the round trip.
		addSource("/in/a", true);
		addSource("/in/B.java", false);
		new TableItem(gui.inputTab.librariesTable, SWT.NONE).setText("/lib/x.dll");
		gui.outputTab.createEiffelSourceButton.setSelection(true);
		gui.outputTab.eiffelSourceDirectoryText.setText("/out/eiffel");
		gui.outputTab.createBinaryButton.setSelection(true);
		gui.outputTab.binaryDirectoryText.setText("/out/bin");
		gui.outputTab.binaryMainClassText.setText("p.Main");
		gui.settingsTab.enableAssertionsButton.setSelection(true);
		gui.settingsTab.suppressWarningsButton.setSelection(true);
		gui.settingsTab.disableOptimizationButton.setSelection(true);
		gui.compilationTab.beepButton.setSelection(true);
		// Snapshot taken before saving, compared later with the reopened window.
		List<Object> saved = state(gui);
		File f = Files.createTempFile("project", ".j2eif").toFile();
		ProjectDataConverter.guiToModel(gui).save(f);

		J2EifGui opened = new J2EifGui();
		try {
			ProjectDataConverter.modelToGui(ProjectData.load(f), opened);
			assertEquals(saved, state(opened));
			// Loading with Create Binary selected must also enable the binary directory field, not
			// only fill it.
			assertEquals(true, opened.outputTab.binaryDirectoryText.getEnabled());
		} finally {
			opened.shell.dispose();
		}
	}

	@Test
	public void staticImportsOnePerLine() {
		// Lines joined by Text.DELIMITER must come back as one static import each.
		gui.settingsTab.staticImportsText.setText("");
		gui.settingsTab.staticImportsText.append("p.A");
		gui.settingsTab.staticImportsText.append(Text.DELIMITER);
		gui.settingsTab.staticImportsText.append("p.B");
		assertArrayEquals(new String[] {"p.A", "p.B"},
				ProjectDataConverter.guiToModel(gui).getStaticImports().toArray());
	}

	@Test
	public void addingEntriesSkipsCoveredOnesOnly() throws Exception {
		File dir = Files.createTempDirectory("j2eif-input").toFile();
		File src = new File(dir, "src"), src2 = new File(dir, "src2");
		new File(src, "p").mkdirs();
		src2.mkdirs();
		add(new File(src, "p/A.java"));
		add(new File(src2, "B.java"));
		add(src);
		add(new File(src, "C.java"));
		add(src2);
		// Trace: A.java and then B.java are added. src replaces A.java, which lies below it,
		// leaving B.java and src. C.java is below src and is skipped. src2 replaces B.java, which
		// gives src and src2.
		assertArrayEquals(new String[] {src.getPath(), src2.getPath()}, texts(gui.inputTab.sourceTable));
	}

	@Test
	public void openingTheCompilationTabValidates() {
		openCompilationTab();
		// With nothing set, opening the tab lists all three problems and disables both compiling
		// and the beep option.
		assertEquals("Please resolve the following problems in order to compile your project:"
				+ "\n- At least one source entry is required."
				+ "\n- At least one source entry that will be compiled completely or the main class is required."
				+ "\n- Either the Eiffel source code or a Binary needs to be created.",
				gui.compilationTab.compilationLogText.getText());
		assertEquals(0, gui.compilationTab.compilationLogText.getCaretPosition());
		assertEquals(false, gui.compilationTab.compileButton.getEnabled());
		assertEquals(false, gui.compilationTab.beepButton.getEnabled());

		// One source entry compiled completely plus an Eiffel output directory clears every
		// problem and empties the log.
		addSource("/in/a", false);
		gui.outputTab.createEiffelSourceButton.setSelection(true);
		gui.outputTab.eiffelSourceDirectoryText.setText("/out/eiffel");
		openCompilationTab();
		assertEquals("", gui.compilationTab.compilationLogText.getText());
		assertEquals(true, gui.compilationTab.compileButton.getEnabled());
		assertEquals(true, gui.compilationTab.beepButton.getEnabled());
	}

	@Test
	public void compileButtonTranslates() throws Exception {
		addSource(new File("src/test/resources/project").getAbsolutePath(), false);
		File out = new File(Files.createTempDirectory("j2eif-out").toFile(), "eiffel");
		gui.outputTab.createEiffelSourceButton.setSelection(true);
		gui.outputTab.eiffelSourceDirectoryText.setText(out.getPath());
		openCompilationTab();
		// Acts as a click on Compile; the result is read only once the button is enabled again.
		gui.compilationTab.compileButton.notifyListeners(SWT.Selection, new Event());
		// While a compilation runs, this first item of the first menu must be disabled.
		MenuItem open = gui.shell.getMenuBar().getItem(0).getMenu().getItem(0);
		assertEquals(false, open.getEnabled());
		Display display = gui.shell.getDisplay();
		// Waits at most five minutes. readAndDispatch delivers the window's pending events, and
		// sleep blocks when none are queued.
		long end = System.currentTimeMillis() + 300_000;
		while (!gui.compilationTab.compileButton.getEnabled() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		String log = gui.compilationTab.compilationLogText.getText();
		assertTrue(log, log.startsWith("Compiling Java source to Bytecode\n"));
		assertTrue(log, log.contains("\n-> Time: "));
		assertTrue(log, log.endsWith("\nDone"));
		assertEquals(true, open.getEnabled());
		// p_main.e shows that p.Main was written into the chosen directory.
		assertEquals(true, new File(out, "p_main.e").isFile());
	}

	private void addSource(String path, boolean onlyReferenced) {
		TableItem item = new TableItem(gui.inputTab.sourceTable, SWT.NONE);
		item.setText(path);
		item.setChecked(onlyReferenced);
	}

	/**
	 * What Add Files and Add Directory do with the file the dialog gave.
	 */
	private void add(File f) throws Exception {
		// addFile is private, so it is looked up by its (Table, File) signature and opened with
		// setAccessible.
		Method addFile = gui.inputTab.getClass().getDeclaredMethod("addFile", Table.class, File.class);
		addFile.setAccessible(true);
		addFile.invoke(gui.inputTab, gui.inputTab.sourceTable, f);
	}

	private void openCompilationTab() {
		// Index 3 is the compilation tab; setSelection sends no Selection event, so one is sent by
		// hand to run the tab's validation.
		gui.tabFolder.setSelection(3);
		gui.tabFolder.notifyListeners(SWT.Selection, new Event());
	}

	private static String[] texts(Table table) {
		String[] texts = new String[table.getItemCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = table.getItem(i).getText();
		}
		return texts;
	}

	/**
	 * Collects every widget value the save test sets, so that two windows compare with one equals;
	 * each source row carries its checked flag.
	 */
	private static List<Object> state(J2EifGui gui) {
		List<Object> state = new ArrayList<Object>();
		for (TableItem item : gui.inputTab.sourceTable.getItems()) {
			state.add(item.getText() + " " + item.getChecked());
		}
		state.add(List.of(texts(gui.inputTab.librariesTable)));
		state.add(gui.outputTab.createEiffelSourceButton.getSelection());
		state.add(gui.outputTab.eiffelSourceDirectoryText.getText());
		state.add(gui.outputTab.createBinaryButton.getSelection());
		state.add(gui.outputTab.binaryDirectoryText.getText());
		state.add(gui.outputTab.binaryMainClassText.getText());
		state.add(gui.settingsTab.enableAssertionsButton.getSelection());
		state.add(gui.settingsTab.suppressWarningsButton.getSelection());
		state.add(gui.settingsTab.disableOptimizationButton.getSelection());
		state.add(gui.settingsTab.staticImportsText.getText());
		state.add(gui.compilationTab.beepButton.getSelection());
		return state;
	}
}
