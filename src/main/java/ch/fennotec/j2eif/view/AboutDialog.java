package ch.fennotec.j2eif.view;

import ch.fennotec.j2eif.view.utilities.LayoutUtilities;
import ch.fennotec.j2eif.view.utilities.MessageUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog we show user when he clicks on "About".
 * 
 */
public class AboutDialog extends Dialog implements SelectionListener {

	private Shell shell;
	private Link websiteLink;
	
	/**
	 * Create a new modal about dialog.
	 * 
	 * @param parent The parent shell
	 */
	public AboutDialog(final Shell parent) {
		super(parent);
	}
	
	/**
	 * Open the about dialog.
	 */
	public void open() {
		// The dialog is application-modal, but open() returns right after showing it. The caller's
		// event loop drives the dialog until the shell is disposed.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("About J2Eif");
		shell.setLayout(LayoutUtilities.createGridLayout(2, 3));
		
		// logo
		Label l = new Label(shell, SWT.NULL);
		// The path is resolved against the working directory. SWT throws if the image file cannot
		// be loaded.
		final Image logo = new Image(Display.getDefault(), "resources/images/logo.jpg");
		l.setImage(logo);
		
		// textual content
		Composite textComposite = new Composite(shell, SWT.NULL);
		textComposite.setLayout(LayoutUtilities.createGridLayout(2, 0));
		
		// large title
		Label titleLabel = new Label(textComposite, SWT.NONE);
		titleLabel.setLayoutData(LayoutUtilities.createGridData(GridData.FILL_HORIZONTAL, 2, 1));
		
		// This takes the label's default font and doubles its height, for example 9pt becomes
		// 18pt.
		FontData titleFontData = titleLabel.getFont().getFontData()[0];
		titleFontData.setHeight(titleFontData.getHeight() * 2);
		
		// Display.getCurrent() is only non-null on the UI thread, so open() must be called there.
		final Font titleFont = new Font(Display.getCurrent(), titleFontData);
		titleLabel.setFont(titleFont);
		// The logo and the font are released with the dialog.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				logo.dispose();
				titleFont.dispose();
			}
		});
		titleLabel.setText("J2Eif");
		
		// description
		Label descriptionLabel = new Label(textComposite, SWT.NONE);
		descriptionLabel.setLayoutData(LayoutUtilities.createGridData(GridData.FILL_HORIZONTAL, 2, 1));
		descriptionLabel.setText("J2Eif compiles Java source code to Eiffel source code and thereby also\n" +
				"allows Java to native compilation (Eiffel compiles to native by default).");
		
		// version string
		addText(textComposite, "Version:", 5);
		// textComposite has two columns, so consecutive addText calls fill one row as caption then
		// value.
		addText(textComposite, J2EifGui.VERSION, 5);
		
		// homepage
		addText(textComposite, "Homepage:", -1);
		websiteLink = new Link(textComposite, SWT.NULL);
		// When this link is clicked, the selection event's text carries the anchor's href.
		// widgetSelected launches that value.
		websiteLink.setText("<a href=\"http://project.example\">http://project.example</a>");
		websiteLink.addSelectionListener(this);
		
		// programmer
		addText(textComposite, "Programmer:", -1);
		addText(textComposite, "Jane Doe <jane.doe@mail.example>", -1);
		
		// separator
		l = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		l.setLayoutData(LayoutUtilities.createGridData(GridData.FILL_HORIZONTAL, 2, 1));
		
		// close button
		Button closeButton = new Button(shell, SWT.NULL);
		closeButton.setLayoutData(LayoutUtilities.createGridData(GridData.HORIZONTAL_ALIGN_CENTER, 2, 1));
		// One listener serves both the link and the close button. widgetSelected tells them apart
		// by event source.
		closeButton.addSelectionListener(this);
		closeButton.setText("Close");
		closeButton.setFocus();
		
		// This sizes the shell to its content, since no explicit size is set.
		shell.pack();
		shell.open();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(final SelectionEvent e) {
		// nothing here
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(final SelectionEvent e) {
		if (e.getSource() == websiteLink) {
			// website link clicked... launch it...
			try {
				// Launch failures, thrown or reported by a false return, are shown in an error box
				// and do not reach the event loop.
				if (!Program.launch(e.text)) {
					throw new IllegalStateException("no program is set to open web links");
				}
			} catch (Exception ex) {
				// The same shell stays open after the error, so the user can try again or close
				// it.
				MessageUtilities.showErrorMessage(shell, "Opening Failed!",
						"Opening the website failed with this error:\n" + ex.toString());
			}
		} else {
			// close pressed: dispose the dialog
			shell.dispose();
		}
	}
	
	/**
	 * Add the given text to the given composite.
	 * 
	 * @param introductionComposite The composite to append the label to
	 * @param text The text
	 * @param verticalIndent The vertical indent (-1 to set no layout data)
	 */
	private void addText(final Composite introductionComposite, final String text,
			final int verticalIndent) {
		Label l = new Label(introductionComposite, SWT.NULL);
		l.setText(text);
		// -1 leaves the label without layout data. 0 or more attaches a GridData with that
		// vertical indent.
		if (verticalIndent > -1) {
			GridData gd = new GridData();
			gd.verticalIndent = verticalIndent;
			l.setLayoutData(gd);
		}
	}

}
