package ch.fennotec.j2eif.model.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Visitor to create a free name for a temporary variable where no name
 * collisions occur.
 * 
 */
class TempNameCreator extends ASTVisitor {

	private String name;
	private Pattern namePattern;
	private int tmpIndex = 1;
	
	/**
	 * Create a new temporary name with the given suffix.
	 * 
	 * @param name The name suffix for which the next free number should be found
	 */
	TempNameCreator(final String name) {
		this.name = name;
		// Group 1 captures the numeric suffix. matches() needs the whole name to fit, so
		// "etmp_x_3" counts but "etmp_x_3a" does not.
		namePattern = Pattern.compile("etmp_" + name + "_(\\d+)");
	}
	
	/**
	 * Get a free tmp name.
	 * 
	 * @return A free name
	 */
	String getFreeTmpName() {
		// Gives "etmp_<name>_1" until the visitor has walked a tree.
		return "etmp_" + name + "_" + tmpIndex;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SimpleName)
	 */
	@Override
	public boolean visit(final SimpleName node) {

		Matcher m = namePattern.matcher(node.getFullyQualifiedName());
		if (m.matches()) {
			int index = Integer.parseInt(m.group(1));
			
			// Keeps tmpIndex one above the highest index seen, in any visit order. For example,
			// etmp_x_1 and etmp_x_4 give tmpIndex 5.
			if (index >= tmpIndex) {
				tmpIndex = index + 1;
			}
		}
		
		return false;
	}
	
}
