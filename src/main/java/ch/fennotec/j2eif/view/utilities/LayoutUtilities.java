/*
 * Builds SWT GridLayout and GridData objects preset with margins, spans, indents and size hints,
 * so a caller can set up a grid cell or container in one call. Each factory creates a new object,
 * sets only the fields it is given and returns it. The two-argument createGridLayout passes false
 * for equal column widths to the three-argument version.
 */
package ch.fennotec.j2eif.view.utilities;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/**
 * Helper methods for layout creation.
 */
public class LayoutUtilities {

	public static GridLayout createGridLayout (int numColumns, int margin)
	{
		return createGridLayout (numColumns, false, margin);
	}
	
	public static GridLayout createGridLayout (int numColumns, boolean makeColumnsEqualWidth, int margin)
	{
		GridLayout gl = new GridLayout (numColumns, makeColumnsEqualWidth);
		// One margin value is used for both the left/right and the top/bottom margins.
		gl.marginWidth = margin;
		gl.marginHeight = margin;
		return gl;
	}
	
	public static GridData createGridData (int horizontalSpan, int verticalSpan)
	{
		GridData gridData = new GridData ();
		gridData.horizontalSpan = horizontalSpan;
		gridData.verticalSpan = verticalSpan;
		return gridData;
	}
	
	public static GridData createGridData (int style, int horizontalSpan, int verticalSpan)
	{
		// The style holds GridData style bits such as fill and grab flags; the spans are set on
		// top of them.
		GridData gridData = new GridData (style);
		gridData.horizontalSpan = horizontalSpan;
		gridData.verticalSpan = verticalSpan;
		return gridData;
	}
	
	public static GridData createGridData (int style, int horizontalSpan, int verticalSpan, int horizontalIndent, int verticalIndent)
	{
		GridData gridData = new GridData (style);
		gridData.horizontalSpan = horizontalSpan;
		gridData.verticalSpan = verticalSpan;
		gridData.horizontalIndent = horizontalIndent;
		gridData.verticalIndent = verticalIndent;
		return gridData;
	}
	
	public static GridData createDimensionGridData (int widthHint, int heightHint)
	{
		GridData gridData = new GridData();
		// A negative hint such as -1 leaves the GridData default in place, so only one dimension
		// can be fixed. A value of 0 or more, including 0, is applied as given.
		if (widthHint > -1) gridData.widthHint = widthHint;
		if (heightHint > -1) gridData.heightHint = heightHint;
		return gridData;
	}
	
	public static GridData createDimensionGridData (int style, int widthHint, int heightHint)
	{
		GridData gridData = new GridData(style);
		if (widthHint > -1) gridData.widthHint = widthHint;
		if (heightHint > -1) gridData.heightHint = heightHint;
		return gridData;
	}
}
