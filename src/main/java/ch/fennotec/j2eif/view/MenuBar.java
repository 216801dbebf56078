/*
 * Builds the window's menu bar: a Project menu to open and save .j2eif projects, and a Help menu
 * with the manual and an about box. Every item is made by buildMenuItem, which registers this
 * object as listener, and widgetSelected chooses the action by comparing the event source with the
 * item fields. Opening loads a ProjectData from the chosen file and copies it into the GUI with
 * ProjectDataConverter.modelToGui; saving goes the other way with guiToModel and save. Failures of
 * these actions are reported in an error box on the shell.
 */
package ch.fennotec.j2eif.view;

import ch.fennotec.j2eif.control.ProjectData;
import ch.fennotec.j2eif.view.utilities.MessageUtilities;
import ch.fennotec.j2eif.view.utilities.ProjectDataConverter;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuBar implements SelectionListener {
	/**
	 * Names and extensions are parallel arrays, shared by the open and save dialogs.
	 */
	private static final String[] FILTER_NAMES = new String[] {"J2Eif Projects (*.j2eif)"};
	private static final String[] FILTER_EXTENSIONS = new String[] {"*.j2eif"};
	
	private J2EifGui gui;
	private Menu menuBar;
	private MenuItem miOpenProject;
	private MenuItem miSaveProject;
	private MenuItem miOpenManual;
	private MenuItem miAbout;
	
	public MenuBar(J2EifGui gui) {
		this.gui = gui;
		
		menuBar = new Menu(gui.shell, SWT.BAR);
		
		// Cascade items get this listener too through buildMenuItem; their events match no branch
		// in widgetSelected and are ignored.
		MenuItem miProject = buildMenuItem(menuBar, SWT.CASCADE, "Project");
		Menu mProject = new Menu(miProject);
		miProject.setMenu(mProject);
		miOpenProject = buildMenuItem(mProject, SWT.NONE, "Open...");
		miSaveProject = buildMenuItem(mProject, SWT.NONE, "Save...");
		
		MenuItem miHelp = buildMenuItem(menuBar, SWT.CASCADE, "Help");
		Menu mHelp = new Menu(miHelp);
		miHelp.setMenu(mHelp);
		miOpenManual = buildMenuItem(mHelp, SWT.NONE, "Open Manual");
		miAbout = buildMenuItem(mHelp, SWT.NONE, "About J2Eif...");
		
		gui.shell.setMenuBar(menuBar);
	}
	
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == miOpenProject) {
			try {
				FileDialog fileDialog = new FileDialog(gui.shell, SWT.OPEN);
				fileDialog.setFilterNames(FILTER_NAMES);
				fileDialog.setFilterExtensions(FILTER_EXTENSIONS);
				String absoluteFile = fileDialog.open();
				// Null means the dialog was cancelled, and nothing is loaded.
				if (absoluteFile != null) {
					ProjectData data = ProjectData.load(new File(absoluteFile));
					// load runs before modelToGui, so a file that fails to load never reaches the
					// GUI.
					ProjectDataConverter.modelToGui(data, gui);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				MessageUtilities.showErrorMessage(gui.shell, "Opening Failed", "Opening the project failed with this error:\n"+ex.toString());
			}
		} else if (e.getSource() == miSaveProject) {
			try {
				FileDialog fileDialog = new FileDialog(gui.shell, SWT.SAVE);
				fileDialog.setFilterNames(FILTER_NAMES);
				fileDialog.setFilterExtensions(FILTER_EXTENSIONS);
				// Makes the dialog ask before an existing file is replaced.
				fileDialog.setOverwrite(true);
				String absoluteFile = fileDialog.open();
				if (absoluteFile != null) {
					// The GUI is read only after a file has been chosen, so cancelling does no
					// work.
					ProjectData data = ProjectDataConverter.guiToModel(gui);
					data.save(new File(absoluteFile));
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				MessageUtilities.showErrorMessage(gui.shell, "Saving Failed", "Saving the current project failed with this error:\n"+ex.toString());
			}
		} else if (e.getSource() == miOpenManual) {
			try {
				// The relative manual path is made absolute against the working directory; launch
				// returns false when no program is associated with the file, and that case is
				// turned into an exception so it reaches the same error box.
				if (!Program.launch(new File("resources/walkthrough/index.html").getAbsolutePath())) {
					throw new IllegalStateException("no program is set to open HTML files");
				}
			} catch(Exception ex) {
				MessageUtilities.showErrorMessage(gui.shell, "Opening Failed!", "Opening the manual failed with this error:\n"+ex.toString());
			}
		} else if (e.getSource() == miAbout) {
			new AboutDialog(gui.shell).open();
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}
	
	private MenuItem buildMenuItem(Menu parent, int style, String text) {
		MenuItem mi = new MenuItem(parent, style);
		mi.setText(text);
		mi.addSelectionListener(this);
		return mi;
	}

}
