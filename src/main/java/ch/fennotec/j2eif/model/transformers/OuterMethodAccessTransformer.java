package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * OuterMethodAccessTransformer: Establishes links between a nested class and the method variables
 * it is using.
 *
 */
public class OuterMethodAccessTransformer extends Transformer {
	// <TypeName, Access Parameters>
	private Map<ITypeBinding, Set<SimpleName>> changedTypes = new HashMap<ITypeBinding, Set<SimpleName>>();
	// Creations visited before the endVisit of their type: inside the type itself, or before it in
	// an enclosing class
	private List<ClassInstanceCreation> earlyCreations = new LinkedList<ClassInstanceCreation>();

	/**
	 * One pass over every AST. The type map is filled during this same pass, so an instance
	 * creation visited before the endVisit of its type is rewritten by that endVisit.
	 */
	@Override
	public void transform(EiffelCompiler eiffelCompiler, CompilationSource compilationSource) {
		for (ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}

		// clear map because we don't need it anymore
		changedTypes.clear();
		earlyCreations.clear();
	}

	/**
	 * Runs after the children of the type, so a class nested inside this one is already adapted
	 * when this one is handled.
	 */
	public void endVisit(TypeDeclaration node) {
		// find the outermost method where the type is declared
		BodyDeclaration enclosingMethod = getOutermostEnclosingMethod(node);
		// Top-level types and nested types that sit outside any method or initializer capture no
		// method variables.
		if (enclosingMethod == null) {
			return;
		}

		// collect defined variables of the previously found method (parameters, local variables)
		DefinedVariablesVisitor definedVariablesVisitor = new DefinedVariablesVisitor(node);
		// Collects every local variable and parameter in the enclosing method, including those
		// inside other nested types (but not their fields), and not those of this type itself.
		enclosingMethod.accept(definedVariablesVisitor);
		List<SimpleName> definedMethodVariables = definedVariablesVisitor.getDefinedVariables();
		if (definedMethodVariables.isEmpty()) {
			return;
		}

		// Matches by binding, so only uses inside this type that refer to a collected declaration
		// count. A shadowing declaration has its own binding.
		RequiredVariablesVisitor requiredVariablesVisitor = new RequiredVariablesVisitor(definedMethodVariables);
		node.accept(requiredVariablesVisitor);
		Map<SimpleName, List<SimpleName>> requiredMethodVariables = requiredVariablesVisitor.getRequiredVariables();
		if (requiredMethodVariables.isEmpty()) {
			return;
		}

		// Creations of this type visited before now get their arguments here. Inside the type they
		// pass its new fields, so they are uses for adaptClass; outside it the method variables,
		// which the enclosing class then captures in turn.
		ITypeBinding typeBinding = (ITypeBinding) node.getName().getProperty("j2eif.binding");
		for (ClassInstanceCreation creation : earlyCreations) {
			if (creation.getProperty("j2eif.typeBinding") != typeBinding) {
				continue;
			}
			ASTNode cur = creation;
			while (cur != null && cur != node) {
				cur = cur.getParent();
			}
			for (SimpleName varName : requiredMethodVariables.keySet()) {
				SimpleName argument = (SimpleName) ASTUtilities.cloneNode(varName);
				argument.setProperty("j2eif.isOuterMethodVariable", true);
				creation.arguments().add(0, argument);
				if (cur == node) {
					requiredMethodVariables.get(varName).add(argument);
				}
			}
		}

		// create constructor parameters for each method variable, add a private field
		// to the class and add a constructor assignment statement
		adaptClass(node, requiredMethodVariables);

		// remember all required method parameters of the changed class
		changedTypes.put(typeBinding, requiredMethodVariables.keySet());
	}

	public void endVisit(ClassInstanceCreation node) {
		// Must be the same binding that endVisit(TypeDeclaration) stored from the type name, or
		// the creation is left to that endVisit, which may not have run yet.
		ITypeBinding targetTypeBinding = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		Set<SimpleName> requiredMethodVariables = changedTypes.get(targetTypeBinding);
		if (requiredMethodVariables == null) {
			// instantiated class was not changed (yet)
			earlyCreations.add(node);
			return;
		}

		// Both this loop and the constructor loop prepend in key order, so the captured values
		// land in the same reversed order ahead of the original arguments. For example, keys a, b
		// give new Inner(b, a, x).
		for (SimpleName varName : requiredMethodVariables) {
			// Cloned because the stored name is still the declaration in the method, and each
			// argument needs its own node.
			varName = (SimpleName) ASTUtilities.cloneNode(varName);
			varName.setProperty("j2eif.isOuterMethodVariable", true);
			node.arguments().add(0, varName);
		}
	}

	/**
	 * Walks up to the root and keeps the last match. A class inside a local class inside a method
	 * therefore gets the outermost method, and initializers count as methods.
	 */
	private BodyDeclaration getOutermostEnclosingMethod(TypeDeclaration typeDeclaration) {
		final ITypeBinding typeBinding = (ITypeBinding) typeDeclaration.getName().getProperty("j2eif.binding");

		// Returns null for top-level types.
		if (!typeBinding.isNested()) {
			return null;
		}

		// get the outermost MethodDeclaration that is a parent of this type declaration
		BodyDeclaration outermostMethod = null;

		ASTNode cur = typeDeclaration.getParent();
		while (cur != null) {
			if (cur instanceof Initializer || cur instanceof MethodDeclaration) {
				outermostMethod = (BodyDeclaration) cur;
			}
			cur = cur.getParent();
		}

		return outermostMethod;
	}

	private void adaptClass(TypeDeclaration typeDeclaration,
			Map<SimpleName, List<SimpleName>> requiredVariables) {
		final AST ast = typeDeclaration.getAST();
		final ITypeBinding ownClassBinding = (ITypeBinding) typeDeclaration.getName().getProperty("j2eif.binding");

		// create a field + method parameters and add them to the class
		List<SimpleName> createdFields = new LinkedList<SimpleName>();
		// Each field is prepended, so the new fields end up in reverse key order before the
		// existing members.
		for (SimpleName varName : requiredVariables.keySet()) {
			SimpleName fieldName = (SimpleName) ASTUtilities.cloneNode(varName);
			ITypeBinding fieldType = (ITypeBinding) fieldName.getProperty("j2eif.typeBinding");

			// create new field (without initializer)
			FieldDeclaration fieldDeclaration = ASTUtilities.createFieldDeclaration(ast, fieldType, fieldName, null);
			fieldDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
			typeDeclaration.bodyDeclarations().add(0, fieldDeclaration);

			// set the inner usages to the name of the new field
			IVariableBinding fieldBinding = (IVariableBinding) fieldName.getProperty("j2eif.binding");
			// Repoints every captured use inside the class to the binding stored on the new field
			// name.
			for (SimpleName tmp : requiredVariables.get(varName)) {
				tmp.setProperty("j2eif.binding", fieldBinding);
			}
			createdFields.add(fieldName);
		}

		// add parameters to constructor and set field value
		for (BodyDeclaration bd : (List<BodyDeclaration>) typeDeclaration.bodyDeclarations()) {
			// Only explicit constructors are extended. Each gets one parameter and, unless it starts
			// with this(...), one assignment per captured variable.
			if (!(bd instanceof MethodDeclaration)) {
				continue;
			}

			MethodDeclaration methodDeclaration = (MethodDeclaration) bd;
			if (!methodDeclaration.isConstructor()) {
				continue;
			}

			// for each method variable that is being used
			for (SimpleName fieldName : createdFields) {
				ITypeBinding fieldType = (ITypeBinding) fieldName.getProperty("j2eif.typeBinding");

				// add parameter to constructor
				SingleVariableDeclaration varDec = ASTUtilities.createSingleVariableDeclaration(typeDeclaration.getAST(), fieldType, (SimpleName) ASTUtilities.cloneNode(fieldName), null);
				// Parameters and assignments are prepended, so they come before the original
				// parameters and statements.
				methodDeclaration.parameters().add(0, varDec);

				// A constructor that starts with this(...) passes the value on, the called one sets
				// the field.
				List statements = methodDeclaration.getBody().statements();
				if (!statements.isEmpty() && statements.get(0) instanceof ConstructorInvocation) {
					((ConstructorInvocation) statements.get(0)).arguments().add(0, ASTUtilities.cloneNode(varDec.getName()));
					continue;
				}

				// add an assignment statement to set the field
				FieldAccess fieldAccess = typeDeclaration.getAST().newFieldAccess();
				fieldAccess.setProperty("j2eif.typeBinding", fieldType);

				fieldAccess.setExpression(typeDeclaration.getAST().newThisExpression());
				fieldAccess.getExpression().setProperty("j2eif.typeBinding", ownClassBinding);

				fieldAccess.setName((SimpleName) ASTUtilities.cloneNode(fieldName));

				Assignment assignment = typeDeclaration.getAST().newAssignment();
				assignment.setProperty("j2eif.typeBinding", fieldType);

				// <fieldAccess> = <varDec>
				assignment.setLeftHandSide(fieldAccess);
				// The right-hand side is a fresh clone, since the parameter still owns its name
				// node.
				assignment.setRightHandSide((SimpleName) ASTUtilities.cloneNode(varDec.getName()));

				methodDeclaration.getBody().statements().add(0, typeDeclaration.getAST().newExpressionStatement(assignment));
			}
		}
	}

	/**
	 * DefinedVariablesVisitor: Collects all parameters, local variables and the
	 * index variable of a for statement.
	 */
	private class DefinedVariablesVisitor extends ASTVisitor {
		private TypeDeclaration targetType;
		private List<SimpleName> definedVariables = new LinkedList<SimpleName>();

		public DefinedVariablesVisitor(TypeDeclaration targetType) {
			this.targetType = targetType;
		}

		@Override
		public void endVisit(VariableDeclarationFragment node) {
			// Add local variables, but not the fields of a class in the method
			if (!(node.getParent() instanceof FieldDeclaration)) {
				definedVariables.add(node.getName());
			}
		}

		@Override
		public void endVisit(SingleVariableDeclaration node) {
			// add parameters and index variables of a for statement
			definedVariables.add(node.getName());
		}

		/**
		 * Returning false stops at the target type, so its own locals and parameters are not
		 * treated as outer variables.
		 */
		@Override
		public boolean visit(TypeDeclaration node) {
			// don't descend into the target class itself
			if (node != targetType) {
				return true;
			} else {
				return false;
			}
		}

		public List<SimpleName> getDefinedVariables() {
			return definedVariables;
		}
	}

	/**
	 * RequiredVariablesVisitor: Locates SimpleNames that match the given SimpleNames.
	 */
	private class RequiredVariablesVisitor extends ASTVisitor {
		// mapping of information supplied by the definedVariables list
		private Map<IVariableBinding, SimpleName> accessibleVariables = new HashMap<IVariableBinding, SimpleName>();

		// outer parameter names to variable access bindings
		private Map<SimpleName, List<SimpleName>> requiredVariables = new HashMap<SimpleName, List<SimpleName>>();

		/**
		 * Keyed by binding. Each declaration name maps to its own binding.
		 */
		private RequiredVariablesVisitor(List<SimpleName> accessibleVariables) {
			// create a mapping of the binding with the simplename object
			for (SimpleName simpleName : accessibleVariables) {
				IVariableBinding varBinding = (IVariableBinding) simpleName.getProperty("j2eif.binding");
				this.accessibleVariables.put(varBinding, simpleName);
			}
		}

		@Override
		public void endVisit(SimpleName node) {
			IBinding binding = (IBinding) node.getProperty("j2eif.binding");

			// Check if the name is an accessible variable
			SimpleName simpleName = this.accessibleVariables.get(binding);
			if (simpleName == null) {
				return;
			}

			// Map the accessible variable to the SimpleName instance of the used variable
			if (!requiredVariables.containsKey(simpleName)) {
				requiredVariables.put(simpleName, new LinkedList<SimpleName>());
			}
			requiredVariables.get(simpleName).add(node);
		}

		public Map<SimpleName, List<SimpleName>> getRequiredVariables() {
			return requiredVariables;
		}
	}
}
