package ch.fennotec.j2eif.view;

import ch.fennotec.j2eif.control.CompilationLogger;
import ch.fennotec.j2eif.control.J2Eif;
import ch.fennotec.j2eif.view.utilities.LayoutUtilities;
import ch.fennotec.j2eif.view.utilities.MessageUtilities;
import ch.fennotec.j2eif.view.utilities.ProjectDataConverter;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The compilation tab not only displays the current status of the compilation
 * process, but it provides also support to start the compilation and handles
 * many GUI support stuff like disabling the UI while compiling, or beeping
 * when compilation finished.
 */
public class CompilationTab implements SelectionListener, CompilationLogger {
	
	// static constant for preventing the shell from closing while compiling
	private static final ShellAdapter SHELL_CLOSE_ADAPTER = new ShellAdapter() {
		// Setting doit to false vetoes the close. A single static instance lets
		// removeShellListener find the exact listener that was added.
		@Override
		public void shellClosed(final ShellEvent e) {
			e.doit = false;
		}
	};
	
	private J2EifGui gui;
	private J2Eif compiler;
	
	public Text compilationLogText;
	public Button beepButton;
	public Button compileButton;
	
	/**
	 * -1 means no root log entry has been timed yet.
	 */
	long oldTimestamp = -1;
	
	/**
	 * Create a new compilation tab and add it to the GUI's tab folder.
	 * 
	 * @param gui The gui to use this compilation tab
	 */
	public CompilationTab(final J2EifGui gui) {
		this.gui = gui;
		
		// register tab
		TabItem compilationTab = new TabItem(gui.tabFolder, SWT.NULL);
		compilationTab.setText("Compilation");
		
		// main container
		Composite contentComposite = new Composite(gui.tabFolder, SWT.NULL);
		contentComposite.setLayout(LayoutUtilities.createGridLayout(2, 0));
		
		// hook into tab folder
		compilationTab.setControl(contentComposite);
		
		// compilation log text
		compilationLogText = new Text(contentComposite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
		compilationLogText.setLayoutData(LayoutUtilities.createGridData(GridData.FILL_BOTH, 2, 1));
		compilationLogText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		
		// checkbox to ring when done
		beepButton = new Button(contentComposite, SWT.CHECK);
		beepButton.setText("Beep when done");
		// Both controls stay disabled until update() has validated the project data.
		beepButton.setEnabled(false);
		
		// compile button
		compileButton = new Button(contentComposite, SWT.NULL);
		compileButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		compileButton.addSelectionListener(this);
		compileButton.setText("Compile");
		compileButton.setEnabled(false);
		
		// hook into tab folder
		gui.tabFolder.addSelectionListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(final SelectionEvent e) {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(final SelectionEvent e) {
		if (e.getSource() == compileButton) {
			// The path is relative to the working directory. The message is only informational,
			// and compilation starts either way.
			File precompEifgenDir = new File("resources/OpenJDK/eiffel_jvm_precompile/EIFGENs");
			if (gui.outputTab.createBinaryButton.getSelection() && !precompEifgenDir.exists()) {
				// information explaining that the precompile will be built
				MessageUtilities.showInfoMessage(gui.shell,
						"Precompile will be built",
						"Since this is the first time you compile a project with J2Eif, the\n"
						+ "built-in JRE will be precompiled in order to speed up later compilations.\n" 
						+ "This will require a couple of minutes but will only be done just this once.");
			}
			
			// start compilation
			setGuiMode(true);
			// Compiling off the UI thread keeps the event loop running. This is why log and
			// compilationDone marshal back through syncExec.
			new Thread() {
				@Override
				public void run() {
					// compiler is non-null here, because the button is only enabled after update()
					// validated successfully.
					compiler.compile();
				}
			}.start();
			
		} else if (e.getSource() == gui.tabFolder) {
			// While compiling, compiler is set and the button is disabled, so any tab switch is
			// forced back to index 3, this tab's position.
			if (compiler != null && !compileButton.getEnabled()) {
				// compilation is running: show compilation tab
				gui.tabFolder.setSelection(3);
			} else if (gui.tabFolder.getSelectionIndex() == 3) {
				// compilation tab: validate data
				update();
			}
		}
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.control.CompilationLogger#log(java.lang.String, int)
	 */
	public void log(final String msg, final int indent) {
		// Called from the compile thread. syncExec runs the widget access on the UI thread and
		// blocks the caller until the text is appended.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// An empty log means no leading newline is needed.
				boolean firstLogEntry = compilationLogText.getCharCount() == 0;
				
				if (indent == 0) {
					// root entry: start timing on the first one, show time otherwise
					if (firstLogEntry || oldTimestamp == -1) {
						oldTimestamp = System.currentTimeMillis();
					} else {
						long newTimestamp = System.currentTimeMillis();
						compilationLogText.append("\n-> Time: " 
								+ ((newTimestamp - oldTimestamp) / 1000) + "s");
						oldTimestamp = newTimestamp;
					}
				}
				
				StringBuffer sb = new StringBuffer();
				if (!firstLogEntry) {
					sb.append("\n");
				}
				
				// Each indent level adds five spaces, so indent 2 gives ten.
				for (int i = 0; i < indent; i++) {
					// add indent
					sb.append("     ");
				}
				
				sb.append(msg);
				compilationLogText.append(sb.toString());				
			}
		});
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.control.CompilationLogger#compilationDone(boolean)
	 */
	public void compilationDone(final boolean success) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				compilationLogText.append(success ? "\nDone" : "\nCompilation failed...");
				
				// This re-enables the menu and compile button without re-validating, so the same
				// compiler can run again.
				setGuiMode(false);
				
				if (beepButton.getSelection()) {
					Display.getDefault().beep();
				}
			}
		});
	}
	
	/**
	 * Update the compilation tab. This basically means that the data is
	 * converted and validated so that the output on the compilation tab is
	 * meaningful.
	 */
	public void update() {
		// get new compiler
		compiler = new J2Eif(ProjectDataConverter.guiToModel(gui), this);
		
		// null means valid. Otherwise the returned text lists the problems and is appended after
		// the heading.
		String todos = compiler.validate();
		if (todos == null) {
			// everything ok: let user start
			if (!beepButton.isEnabled()) {
				// when setting true, clear log output
				compilationLogText.setText("");
				
				// enable compilation button
				beepButton.setEnabled(true);
				compileButton.setEnabled(true);
			}
			
		} else {
			// disable everything and let user fix
			// One setText leaves the caret at the start, so the view shows the lines from their
			// beginnings (append would scroll to the end of the longest last line).
			compilationLogText.setText("Please resolve the following problems in "
					+ "order to compile your project:" + todos);
			beepButton.setEnabled(false);
			compileButton.setEnabled(false);
			
			// set compiler to null as validation was not successful
			compiler = null;
		}
	}

	/**
	 * Disable the main menu items and the compile button and prevent the shell
	 * from being closed. If the given state is false, all of it will be enabled
	 * again.
	 * 
	 * This method also clears the log text area, if the "compilation mode" is
	 * entered.
	 * 
	 * @param compilationMode If we are in compilation mode (thus GUI disable)
	 */
	private void setGuiMode(final boolean compilationMode) {
		if (compilationMode) {
			compilationLogText.setText("");
			// Each add here is balanced by the remove in the other branch, so repeated
			// compilations never stack close vetoes.
			gui.shell.addShellListener(SHELL_CLOSE_ADAPTER);
		} else {
			gui.shell.removeShellListener(SHELL_CLOSE_ADAPTER);
		}
		
		// disable main menu
		for (MenuItem mi : gui.shell.getMenuBar().getItem(0).getMenu().getItems()) {
			mi.setEnabled(!compilationMode);
		}
		
		// disable compile button
		compileButton.setEnabled(!compilationMode);
	}
	
}
