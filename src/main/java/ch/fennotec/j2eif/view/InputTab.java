/*
 * Builds the Input tab, which holds two lists of absolute paths: Java sources and .dll libraries,
 * each with buttons to add files, add a directory, or remove the selected rows. The tab is its own
 * selection listener, and widgetSelected picks the action by comparing the event source with each
 * button field. Both add actions open a dialog and pass each chosen path to addFile, which keeps a
 * table free of entries already covered by a listed directory. The tables and buttons are public
 * fields, reachable from outside the class.
 */
package ch.fennotec.j2eif.view;

import ch.fennotec.j2eif.view.utilities.LayoutUtilities;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class InputTab implements SelectionListener {
	public Table sourceTable;
	public Button addSourceFilesButton;
	public Button addSourceDirButton;
	public Button removeSourceButton;
	public Table librariesTable;
	public Button addLibraryFilesButton;
	public Button addLibraryDirButton;
	public Button removeLibrariesButton;
	
	/**
	 * Adds a TabItem to gui's shared tabFolder, so gui.tabFolder must exist before this runs; the
	 * content composite is created on the folder and attached with setControl.
	 */
	public InputTab(J2EifGui gui) {
		TabItem inputTab = new TabItem(gui.tabFolder, SWT.NONE);
		inputTab.setText("Input");
		Composite contentComposite = new Composite(gui.tabFolder, SWT.NONE);
		contentComposite.setLayout(LayoutUtilities.createGridLayout(1, 0));
		inputTab.setControl(contentComposite);
		
		Group sourceGroup = new Group(contentComposite, SWT.SHADOW_ETCHED_IN);
		sourceGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		sourceGroup.setLayout(new GridLayout());
		sourceGroup.setText("Source Files (*.java)");
		// Source rows get checkboxes (SWT.CHECK), while the libraries table below is created
		// without them; MULTI lets several rows be selected for one Remove.
		sourceTable = new Table(sourceGroup, SWT.BORDER | SWT.CHECK | SWT.MULTI);
		sourceTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite sourceButtonComposite = new Composite(sourceGroup, SWT.NONE);
		sourceButtonComposite.setLayout(LayoutUtilities.createGridLayout(4, 0));
		addSourceFilesButton = new Button(sourceButtonComposite, SWT.NONE);
		// Every button registers this object, and widgetSelected tells them apart only by identity
		// with these fields, so each field must keep the button it was given here.
		addSourceFilesButton.addSelectionListener(this);
		addSourceFilesButton.setText("Add Files");
		addSourceDirButton = new Button(sourceButtonComposite, SWT.NONE);
		addSourceDirButton.addSelectionListener(this);
		addSourceDirButton.setText("Add Directory");
		Label sourceButtonsSeparator = new Label(sourceButtonComposite, SWT.SEPARATOR);
		sourceButtonsSeparator.setLayoutData(LayoutUtilities.createDimensionGridData(GridData.FILL_VERTICAL, -1, 1));
		removeSourceButton = new Button(sourceButtonComposite, SWT.NONE);
		removeSourceButton.addSelectionListener(this);
		removeSourceButton.setText("Remove");
		
		Group librariesGroup = new Group(contentComposite, SWT.SHADOW_ETCHED_IN);
		librariesGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		librariesGroup.setLayout(new GridLayout());
		librariesGroup.setText("Libraries (*.dll)");
		librariesTable = new Table(librariesGroup, SWT.BORDER | SWT.MULTI);
		librariesTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite librariesButtonComposite = new Composite(librariesGroup, SWT.NONE);
		librariesButtonComposite.setLayout(LayoutUtilities.createGridLayout(4, 0));
		addLibraryFilesButton = new Button(librariesButtonComposite, SWT.NONE);
		addLibraryFilesButton.addSelectionListener(this);
		addLibraryFilesButton.setText("Add Files");
		addLibraryDirButton = new Button(librariesButtonComposite, SWT.NONE);
		addLibraryDirButton.addSelectionListener(this);
		addLibraryDirButton.setText("Add Directory");
		Label libraryButtonsSeparator = new Label(librariesButtonComposite, SWT.SEPARATOR);
		libraryButtonsSeparator.setLayoutData(LayoutUtilities.createDimensionGridData(GridData.FILL_VERTICAL, -1, 1));
		removeLibrariesButton = new Button(librariesButtonComposite, SWT.NONE);
		removeLibrariesButton.addSelectionListener(this);
		removeLibrariesButton.setText("Remove");
	}
	
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == addSourceFilesButton) {
			// A cancelled dialog yields an empty array, so the loop then adds nothing.
			File[] files = showFileDialog("Java Source Files (*.java)", "*.java");
			for (File f : files) {
				addFile(sourceTable, f);
			}
		} else if (e.getSource() == addSourceDirButton) {
			// Null means the directory dialog was cancelled.
			File f = showDirDialog();
			if (f != null) {
				addFile(sourceTable, f);
			}
		} else if (e.getSource() == removeSourceButton) {
			// Removes every selected row in one call; with no selection the index array is empty
			// and the table stays as it is.
			sourceTable.remove(sourceTable.getSelectionIndices());
		} else if (e.getSource() == addLibraryFilesButton) {
			File[] files = showFileDialog("Libraries (*.dll)", "*.dll");
			for (File f : files) {
				addFile(librariesTable, f);
			}
		} else if (e.getSource() == addLibraryDirButton) {
			File f = showDirDialog();
			if (f != null) {
				addFile(librariesTable, f);
			}
		} else if (e.getSource() == removeLibrariesButton) {
			librariesTable.remove(librariesTable.getSelectionIndices());
		}
	}
	
	/**
	 * Button presses arrive through widgetSelected only, so default selection needs no action.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}
	
	private File[] showFileDialog(String filterName, String filterExtension) {
		// Parented to the window holding the tables; MULTI lets the user pick several files from
		// one folder at once.
		FileDialog fileDialog = new FileDialog(sourceTable.getShell(), SWT.OPEN | SWT.MULTI);
		fileDialog.setFilterNames(new String[] {filterName});
		fileDialog.setFilterExtensions(new String[] {filterExtension});
		// open returns null when the user cancels the dialog.
		if (fileDialog.open() == null) {
			return new File[0];
		} else {
			String[] fileNames = fileDialog.getFileNames();
			File[] fa = new File[fileNames.length];
			for (int i = 0; i < fa.length; i++) {
				// getFileNames gives bare names relative to getFilterPath, so each one is joined
				// with that folder to form the full path.
				fa[i] = new File(fileDialog.getFilterPath(), fileNames[i]);
			}
			return fa;
		}
	}
	
	private File showDirDialog() {
		// Returns the chosen directory, or null when the user cancels.
		DirectoryDialog directoryDialog = new DirectoryDialog(sourceTable.getShell(), SWT.NONE);
		String ret = directoryDialog.open();
		return ret == null ? null : new File(ret);
	}
	
	/**
	 * Keeps entries already covered by another entry out of the table, comparing absolute paths
	 * by whole names. With "/src" listed, adding "/src/A.java" or "/src" again does nothing, while
	 * "/src2" is added. Adding directory "/src" while "/src/a/B.java" is listed replaces that entry.
	 */
	private void addFile(Table table, File f) {
		// check if the table already contains the file or a parent directory of the file
		for (int i = 0; i < table.getItemCount(); i++) {
			String added = table.getItem(i).getText();
			// Row texts are absolute paths written at the end of this method, so comparing them
			// with the absolute form of f is consistent; a row equal to f or naming one of its
			// parent directories counts as covering it.
			if (f.getAbsoluteFile().toPath().startsWith(added)) {
				return; // skip, nothing to add
			}
		}
		// remove all variants which exist now because of the detected parent dir
		if (f.isDirectory()) {
			// Walks backwards so that removing row i leaves the indexes still to be visited
			// unchanged.
			for (int i = table.getItemCount() - 1; i >= 0; i--) {
				String added = table.getItem(i).getText();
				if (new File(added).toPath().startsWith(f.getAbsolutePath())) {
					table.remove(i);
				}
			}
		}
		// finally add file
		TableItem ti = new TableItem(table, SWT.NONE);
		// Stored as an absolute path, the form both checks above compare against.
		ti.setText(f.getAbsolutePath());
	}

}
