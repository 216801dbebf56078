/*
 * Shows modal SWT message boxes over a parent shell with a title and a message. Info and error
 * boxes have only an OK button, while the question box offers Yes and No and returns the answer.
 */
package ch.fennotec.j2eif.view.utilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class MessageUtilities {
	
	public static void showInfoMessage (Shell parent, String title, String msg)
	{
		MessageBox mb = new MessageBox (parent, SWT.ICON_INFORMATION | SWT.OK);	
		mb.setText (title);
		mb.setMessage (msg);
		mb.open ();
	}
	
	public static void showErrorMessage (Shell parent, String title, String msg)
	{
		MessageBox mb = new MessageBox (parent, SWT.ICON_ERROR | SWT.OK);
		mb.setText (title);
		mb.setMessage (msg);
		mb.open ();
	}
	
	public static boolean showConfirmMessage (Shell parent, String title, String msg)
	{
		MessageBox mb = new MessageBox (parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		mb.setText (title);
		mb.setMessage (msg);
		// open() blocks until the box is closed. Any result other than Yes, including closing the
		// box, returns false.
		if (mb.open() == SWT.YES)
		{
			return true;
		}
		return false;
	}
}
