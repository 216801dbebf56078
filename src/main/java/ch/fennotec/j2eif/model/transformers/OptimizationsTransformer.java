package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.ChildPropertyDescriptor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;

/**
 * OptimizationsTransformer: Constant folding. Every constant expression that is not a literal
 * already is replaced by the literal of its value, which keeps the expression's properties.
 * 
 * 	Example:
 * 		int x = Integer.MAX_VALUE - 2 * SIZE;
 * 
 * 		to
 * 
 * 		int x = 2147483627;
 */
public class OptimizationsTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Replaces the outermost constant expression by its literal and does not descend into it.
	 * 
	 * @param node The node to visit
	 * @return Whether to visit the children
	 */
	@Override
	public boolean preVisit2(final ASTNode node) {
		final Object value = node.getProperty("j2eif.constantExpressionValue");
		if (value == null || !(node instanceof Expression)) {
			return true;
		}
		if (node instanceof NumberLiteral || node instanceof CharacterLiteral
				|| node instanceof BooleanLiteral || node instanceof StringLiteral) {
			return false;
		}
		if (!isFoldable(node, value)) {
			return true;
		}
		final Expression literal = createLiteral(node.getAST(), value, node.getProperty("j2eif.typeBinding"));
		for (final Object entry : node.properties().entrySet()) {
			final Map.Entry property = (Map.Entry) entry;
			// The binding of a folded name does not belong to a literal.
			if (!property.getKey().equals("j2eif.binding")) {
				literal.setProperty((String) property.getKey(), property.getValue());
			}
		}
		ASTUtilities.replaceNode(node, literal);
		return false;
	}

	/**
	 * Returns whether a constant expression may be replaced by a literal: it must stand where an
	 * expression may stand (so not as a declared name, a qualifier or the name part of a qualified
	 * name or field access), not be an assignment target, and not be NaN or infinite.
	 * 
	 * @param node The constant expression
	 * @param value Its value
	 * @return Whether to fold it
	 */
	private boolean isFoldable(final ASTNode node, final Object value) {
		final StructuralPropertyDescriptor location = node.getLocationInParent();
		if (location == Assignment.LEFT_HAND_SIDE_PROPERTY) {
			return false;
		}
		final Class childType;
		if (location instanceof ChildPropertyDescriptor) {
			childType = ((ChildPropertyDescriptor) location).getChildType();
		} else if (location instanceof ChildListPropertyDescriptor) {
			childType = ((ChildListPropertyDescriptor) location).getElementType();
		} else {
			return false;
		}
		if (childType != Expression.class) {
			return false;
		}
		if (value instanceof Double) {
			return !((Double) value).isNaN() && !((Double) value).isInfinite();
		} else if (value instanceof Float) {
			return !((Float) value).isNaN() && !((Float) value).isInfinite();
		}
		return true;
	}

	/**
	 * Creates the literal of a constant value: a number with its L/f/d suffix (a negative one as
	 * unary minus), a character, a boolean or a string.
	 * 
	 * @param ast The AST
	 * @param value The constant value
	 * @param typeBinding The type binding of the constant expression
	 * @return The literal
	 */
	private Expression createLiteral(final AST ast, final Object value, final Object typeBinding) {
		if (value instanceof Boolean) {
			return ast.newBooleanLiteral(((Boolean) value).booleanValue());
		} else if (value instanceof Character) {
			final CharacterLiteral characterLiteral = ast.newCharacterLiteral();
			characterLiteral.setCharValue(((Character) value).charValue());
			return characterLiteral;
		} else if (value instanceof String) {
			final StringLiteral stringLiteral = ast.newStringLiteral();
			stringLiteral.setLiteralValue((String) value);
			return stringLiteral;
		}

		// The sign is taken from the text, so that -0.0 keeps it too.
		String token = value.toString();
		final boolean negative = token.startsWith("-");
		if (negative) {
			token = token.substring(1);
		}
		if (value instanceof Long) {
			token += "L";
		} else if (value instanceof Float) {
			token += "f";
		} else if (value instanceof Double) {
			token += "d";
		}
		final NumberLiteral numberLiteral = ast.newNumberLiteral(token);
		if (!negative) {
			return numberLiteral;
		}
		numberLiteral.setProperty("j2eif.typeBinding", typeBinding);
		final PrefixExpression prefixExpression = ast.newPrefixExpression();
		prefixExpression.setOperator(PrefixExpression.Operator.MINUS);
		prefixExpression.setOperand(numberLiteral);
		return prefixExpression;
	}
}
