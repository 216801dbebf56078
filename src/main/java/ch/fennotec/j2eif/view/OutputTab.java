/*
 * Builds the Output tab with two groups, one for Eiffel source output and one for a binary. Each
 * group has a checkbox that switches the group's other controls on or off, plus a directory text
 * with a browse button; the binary group adds a main class field. The tab is its own selection
 * listener: widgetSelected either reapplies a group's enabling from its checkbox or fills a
 * directory text from a directory dialog. Both groups start with their checkbox cleared and their
 * other controls disabled.
 */
package ch.fennotec.j2eif.view;

import ch.fennotec.j2eif.view.utilities.LayoutUtilities;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class OutputTab implements SelectionListener {
	public Group eiffelSourceGroup;
	public Group binaryGroup;
	
	public Button createEiffelSourceButton;
	public Button createBinaryButton;
	
	public Text eiffelSourceDirectoryText;
	public Text binaryDirectoryText;
	public Button eiffelSourceDirectoryOpenButton;
	public Button binaryDirectoryOpenButton;
	
	public Text binaryMainClassText;
	
	public OutputTab(J2EifGui gui) {
		TabItem outputTab = new TabItem(gui.tabFolder, SWT.NONE);
		outputTab.setText("Output");
		Composite contentComposite = new Composite(gui.tabFolder, SWT.NONE);
		contentComposite.setLayout(LayoutUtilities.createGridLayout(1, 0));
		outputTab.setControl(contentComposite);
		
		eiffelSourceGroup = new Group(contentComposite, SWT.SHADOW_ETCHED_IN);
		eiffelSourceGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns let each row hold a label, a text taking the spare width, and a browse
		// button.
		eiffelSourceGroup.setLayout(new GridLayout(3, false));
		eiffelSourceGroup.setText("Eiffel Source Code");
		createEiffelSourceButton = new Button(eiffelSourceGroup, SWT.CHECK);
		createEiffelSourceButton.setLayoutData(LayoutUtilities.createGridData(3, 1));
		createEiffelSourceButton.addSelectionListener(this);
		createEiffelSourceButton.setText("Create Eiffel Source Code");
		new Label(eiffelSourceGroup, SWT.NONE).setText("Output Directory:");
		eiffelSourceDirectoryText = new Text(eiffelSourceGroup, SWT.BORDER);
		eiffelSourceDirectoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		eiffelSourceDirectoryOpenButton = new Button(eiffelSourceGroup, SWT.NONE);
		eiffelSourceDirectoryOpenButton.addSelectionListener(this);
		// The image path is relative to the working directory; the binary group's button below
		// reuses this same Image object instead of loading the file again.
		eiffelSourceDirectoryOpenButton.setImage(new Image(Display.getDefault(), "resources/images/open.png"));
		
		binaryGroup = new Group(contentComposite, SWT.SHADOW_ETCHED_IN);
		binaryGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		binaryGroup.setLayout(new GridLayout(3, false));
		binaryGroup.setText("Binary");
		createBinaryButton = new Button(binaryGroup, SWT.CHECK);
		createBinaryButton.setLayoutData(LayoutUtilities.createGridData(3, 1));
		createBinaryButton.addSelectionListener(this);
		createBinaryButton.setText("Create Binary");
		new Label(binaryGroup, SWT.NONE).setText("Output Directory:");
		binaryDirectoryText = new Text(binaryGroup, SWT.BORDER);
		binaryDirectoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		binaryDirectoryOpenButton = new Button(binaryGroup, SWT.NONE);
		binaryDirectoryOpenButton.addSelectionListener(this);
		binaryDirectoryOpenButton.setImage(eiffelSourceDirectoryOpenButton.getImage());
		// The Main Class row has only a label and a text, with no browse button.
		new Label(binaryGroup, SWT.NONE).setText("Main Class:");
		binaryMainClassText = new Text(binaryGroup, SWT.BORDER);
		binaryMainClassText.setLayoutData(LayoutUtilities.createGridData(GridData.FILL_HORIZONTAL, 2, 1));
		
		// Disables both groups to match their checkboxes, which start cleared.
		updateEnabling(eiffelSourceGroup, false);
		updateEnabling(binaryGroup, false);
	}
	
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == createEiffelSourceButton) {
			// After the click, getSelection already holds the new checkbox state, so the group
			// follows it.
			updateEnabling(eiffelSourceGroup, createEiffelSourceButton.getSelection());
		} else if (e.getSource() == createBinaryButton) {
			updateEnabling(binaryGroup, createBinaryButton.getSelection());
		} else if (e.getSource() == eiffelSourceDirectoryOpenButton) {
			File dir = showDirDialog();
			// On cancel the text keeps its current value.
			if (dir != null) {
				eiffelSourceDirectoryText.setText(dir.getAbsolutePath());
			}
		} else if (e.getSource() == binaryDirectoryOpenButton) {
			File dir = showDirDialog();
			if (dir != null) {
				binaryDirectoryText.setText(dir.getAbsolutePath());
			}
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}
	
	private void updateEnabling(Group group, boolean enabled) {
		for (Control c : group.getChildren()) {
			// Each checkbox is itself a child of its group; skipping both keeps them clickable,
			// since a disabled checkbox could never switch its group back on.
			if (c != createEiffelSourceButton && c != createBinaryButton) {
				c.setEnabled(enabled);
			}
		}
	}
	
	private File showDirDialog() {
		// Every widget of the tab gives the same shell, so both browse buttons share this helper.
		DirectoryDialog directoryDialog = new DirectoryDialog(binaryDirectoryText.getShell(), SWT.NONE);
		String ret = directoryDialog.open();
		return ret == null ? null : new File(ret);
	}

}
