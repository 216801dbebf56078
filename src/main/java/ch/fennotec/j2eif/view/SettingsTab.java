/*
 * Builds the Settings tab: a Java Specific group with assertion and warning checkboxes, and a
 * compilation group with an optimization checkbox and a multi-line Static Imports text. It
 * registers no listeners and holds no logic; the widgets are public fields, and their values stay
 * as the user leaves them.
 */
package ch.fennotec.j2eif.view;

import ch.fennotec.j2eif.view.utilities.LayoutUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class SettingsTab {
	public Button enableAssertionsButton;
	public Button suppressWarningsButton;
	public Button disableOptimizationButton;
	/**
	 * Holds one entry per line, as the default content set below shows.
	 */
	public Text staticImportsText;
	
	public SettingsTab(J2EifGui gui) {
		TabItem settingsTab = new TabItem(gui.tabFolder, SWT.NONE);
		settingsTab.setText("Settings");
		Composite contentComposite = new Composite(gui.tabFolder, SWT.NONE);
		contentComposite.setLayout(LayoutUtilities.createGridLayout(1, 0));
		settingsTab.setControl(contentComposite);
		
		Group javaSpecificGroup = new Group(contentComposite, SWT.SHADOW_ETCHED_IN);
		javaSpecificGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		javaSpecificGroup.setLayout(new GridLayout());
		javaSpecificGroup.setText("Java Specific");
		enableAssertionsButton = new Button(javaSpecificGroup, SWT.CHECK);
		enableAssertionsButton.setText("Enable Assertions");
		suppressWarningsButton = new Button(javaSpecificGroup, SWT.CHECK);
		suppressWarningsButton.setText("Suppress Warnings");
		
		Group compilationGroup = new Group(contentComposite, SWT.SHADOW_ETCHED_IN);
		// FILL_BOTH, unlike the Java group above, gives this group the remaining height so the
		// imports text can grow with the window.
		compilationGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		compilationGroup.setLayout(new GridLayout());
		compilationGroup.setText("Eiffel/Native Compilation Specific");
		disableOptimizationButton = new Button(compilationGroup, SWT.CHECK);
		disableOptimizationButton.setText("Disable Optimization");
		new Label(compilationGroup, SWT.NONE).setText("Static Imports:");
		// Multi-line with a vertical scroll bar, and it fills its group.
		staticImportsText = new Text(compilationGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		staticImportsText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Default entries, one per line with no newline after the last; the checkboxes above start
		// unchecked.
		staticImportsText.append("sun.nio.cs.MS1252\n");
		staticImportsText.append("java.io.WinNTFileSystem");
	}

}
