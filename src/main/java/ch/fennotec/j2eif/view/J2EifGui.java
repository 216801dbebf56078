/*
 * Builds the main window and runs the program. The constructor creates the shell, its menu bar and
 * a tab folder, then the Input, Output, Settings and Compilation tab objects in that order, and
 * opens the shell. Those objects reach the shell and folder through the public fields, so both are
 * assigned before any of them is created. start optionally loads a project file given as the only
 * argument, then runs the SWT event loop until the shell is disposed.
 */
package ch.fennotec.j2eif.view;

import ch.fennotec.j2eif.control.ProjectData;
import ch.fennotec.j2eif.view.utilities.LayoutUtilities;
import ch.fennotec.j2eif.view.utilities.ProjectDataConverter;

import java.io.File;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class J2EifGui implements IApplication {
	public static final String VERSION = "0.2";
	public Shell shell;
	public TabFolder tabFolder;
	
	public InputTab inputTab;
	public OutputTab outputTab;
	public SettingsTab settingsTab;
	public CompilationTab compilationTab;
	
	public J2EifGui() {
		shell = new Shell(Display.getDefault());
		shell.setText("J2Eif v"+VERSION);
		// The icon path is relative, so it resolves against the working directory, and a missing
		// file makes the Image constructor throw.
		shell.setImage(new Image(Display.getDefault(), "resources/images/icon.ico"));
		shell.setLayout(LayoutUtilities.createGridLayout(1, 0));
		new MenuBar(this);
		tabFolder = new TabFolder(shell, SWT.TOP);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		inputTab = new InputTab(this);
		outputTab = new OutputTab(this);
		settingsTab = new SettingsTab(this);
		compilationTab = new CompilationTab(this);
		shell.setSize(500, 500);
		shell.open();
	}
	
	public Object start(IApplicationContext context) {
		try {
			String[] args = (String[]) context.getArguments().get("application.args");
			// Only a single argument ending in .j2eif is treated as a project; anything else
			// starts with an empty form.
			if (args.length == 1 && args[0].endsWith(".j2eif")) {
				File f = new File(args[0]);
				if (f.exists()) {
					ProjectDataConverter.modelToGui(ProjectData.load(f), this);
					// Index 3 follows the three tabs Input, Output and Settings added above.
					tabFolder.setSelection(3);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		Display d = shell.getDisplay();
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is pending; sleep then waits for the
			// next one instead of spinning.
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
		// org.eclipse.osgi's main, which ./j2eif starts, keeps the framework and so the program
		// running after the application unless this is false.
		System.setProperty("osgi.noShutdown", "false");
		return IApplication.EXIT_OK;
	}
	
	public void stop() {}

}
