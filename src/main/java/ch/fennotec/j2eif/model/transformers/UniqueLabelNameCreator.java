package ch.fennotec.j2eif.model.transformers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.LabeledStatement;

/**
 * The AST visitor for creating unique label names.
 */
class UniqueLabelNameCreator extends ASTVisitor {

    /** The pattern of temporary label names. */
    private Pattern namePattern;

    /** The next free index of a temporary label. */
    private int tmpIndex = 1;

    /**
     * Creates a new label name creator.
     */
    UniqueLabelNameCreator() {
        // matches() is used, so only whole identifiers of this form count, such as
        // "etmp_label_12".
        namePattern = Pattern.compile("etmp_label_(\\d+)");
    }

    /**
     * Gets a unique label name.
     */
    String getUniqueLabelName() {
        // This does not advance the index. Repeated calls return the same name until a label with
        // it is visited.
        return new StringBuilder("etmp_label_").append(tmpIndex).toString();
    }

    /**
     * Called when a labeled statement leaves.
     *
     * @param node The labeled statement.
     */
    @Override
    public void endVisit(LabeledStatement node) {
        Matcher m = namePattern.matcher(node.getLabel().getIdentifier());
        if (m.matches()) {
            // After seeing labels 1 and 4, the index is 5. A digit run beyond the int range throws
            // NumberFormatException.
            int index = Integer.parseInt(m.group(1));
            if (index >= tmpIndex) {
                tmpIndex = index + 1;
            }
        }
    }

}
