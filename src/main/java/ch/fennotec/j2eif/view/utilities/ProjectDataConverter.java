/*
 * Copies project settings between a ProjectData and the widgets of the J2EifGui tabs, in either
 * direction. guiToModel builds a fresh ProjectData from the input tables and from the output,
 * settings and compilation controls. modelToGui clears and refills the tables and sets each
 * control from the model. SWT's setSelection raises no selection event, so after each output
 * checkbox is set, fireWidgetSelected calls the output tab's listener directly, as if the user had
 * clicked.
 */
package ch.fennotec.j2eif.view.utilities;

import ch.fennotec.j2eif.control.ProjectData;
import ch.fennotec.j2eif.view.J2EifGui;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Transfers all settings from {@link ch.fennotec.j2eif.control.ProjectData} to the GUI and vice versa.
 */
public class ProjectDataConverter {
	
	public static ProjectData guiToModel (J2EifGui gui)
	{
		ProjectData j2eifProject = new ProjectData ();
		
		// Each source row's text becomes a File, stored together with the row's checked state.
		for (TableItem ti : gui.inputTab.sourceTable.getItems())
		{
			j2eifProject.addSourceEntry (new File (ti.getText()), ti.getChecked());
		}
		for (TableItem ti : gui.inputTab.librariesTable.getItems())
		{
			// Library rows carry only the path; any check state is ignored.
			j2eifProject.addLibraryEntry (new File (ti.getText()));
		}
		
		j2eifProject.setCreateEiffelSource (gui.outputTab.createEiffelSourceButton.getSelection());
		j2eifProject.setEiffelSourceDirectory (gui.outputTab.eiffelSourceDirectoryText.getText());
		j2eifProject.setCreateBinary (gui.outputTab.createBinaryButton.getSelection());
		j2eifProject.setBinaryDirectory (gui.outputTab.binaryDirectoryText.getText());
		j2eifProject.setBinaryMainClass (gui.outputTab.binaryMainClassText.getText());

		j2eifProject.setEnableAssertions (gui.settingsTab.enableAssertionsButton.getSelection());
		j2eifProject.setSuppressWarnings (gui.settingsTab.suppressWarningsButton.getSelection());
		j2eifProject.setDisableOptimization (gui.settingsTab.disableOptimizationButton.getSelection());
		// The static imports are passed as the raw, possibly multi-line text of the field.
		j2eifProject.setStaticImports (gui.settingsTab.staticImportsText.getText());
		
		j2eifProject.setBeepWhenDone (gui.compilationTab.beepButton.getSelection());
		
		return j2eifProject;
	}
	
	public static void modelToGui (ProjectData data, J2EifGui gui)
	{
		// Clearing first makes loading a project replace the rows instead of adding to them.
		gui.inputTab.sourceTable.removeAll();
		for (Map.Entry<File, Boolean> tmp : data.getSourceEntries().entrySet())
		{
			TableItem ti = new TableItem (gui.inputTab.sourceTable, SWT.NONE);
			// Rows appear in the order in which the model's map iterates its entries.
			ti.setChecked (tmp.getValue());
			ti.setText (tmp.getKey().getAbsolutePath());
		}
		gui.inputTab.librariesTable.removeAll();
		for (File tmp : data.getLibraryEntries())
		{
			TableItem ti = new TableItem (gui.inputTab.librariesTable, SWT.NONE);
			ti.setText (tmp.getAbsolutePath());
		}
		
		gui.outputTab.createEiffelSourceButton.setSelection (data.getCreateEiffelSource());
		// Called by hand because setSelection alone would not notify the tab of the new state.
		ProjectDataConverter.fireWidgetSelected (gui.outputTab, gui.outputTab.createEiffelSourceButton);
		// A null directory is shown as an empty field; otherwise the absolute path is shown.
		gui.outputTab.eiffelSourceDirectoryText.setText ((data.getEiffelSourceDirectory() == null ? "" : data.getEiffelSourceDirectory().getAbsolutePath()));
		gui.outputTab.createBinaryButton.setSelection (data.getCreateBinary());
		ProjectDataConverter.fireWidgetSelected (gui.outputTab, gui.outputTab.createBinaryButton);
		gui.outputTab.binaryDirectoryText.setText ((data.getBinaryDirectory() == null ? "" : data.getBinaryDirectory().getAbsolutePath()));
		gui.outputTab.binaryMainClassText.setText ((data.getBinaryMainClass() == null ? "" : data.getBinaryMainClass()));
		
		gui.settingsTab.enableAssertionsButton.setSelection (data.getEnableAssertions());
		gui.settingsTab.suppressWarningsButton.setSelection (data.getSuppressWarnings());
		gui.settingsTab.disableOptimizationButton.setSelection (data.getDisableOptimization());
		gui.settingsTab.staticImportsText.setText ("");
		// The imports are joined with "\n" between items and no trailing newline, so ["a", "b"]
		// becomes "a\nb".
		Iterator<String> it = data.getStaticImports().iterator();
		while (it.hasNext()) {
			gui.settingsTab.staticImportsText.append (it.next());
			if (it.hasNext())
				gui.settingsTab.staticImportsText.append ("\n");
		}
		
		// Clears the log so that output from an earlier project does not remain.
		gui.compilationTab.compilationLogText.setText ("");
		gui.compilationTab.beepButton.setSelection (data.getBeepWhenDone());
		gui.compilationTab.update();
	}
	
	private static void fireWidgetSelected (SelectionListener listener, Widget widget)
	{	
		// Only the widget field is set, so the listener can tell which button changed from the
		// event's widget. Other fields such as detail keep their defaults.
		Event event = new Event();
		event.widget = widget;
		listener.widgetSelected (new SelectionEvent (event));
	}
}
