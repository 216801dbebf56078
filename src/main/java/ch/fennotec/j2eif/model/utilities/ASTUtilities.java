package ch.fennotec.j2eif.model.utilities;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Various AST related utilities.
 * 
 */
public class ASTUtilities {

	/**
	 * AST related utilities.
	 */
	public ASTUtilities() {
    // Nothing to do
	}

	/**
	 * Returns a deep copy of a node.
	 * @param node The node to clone
	 * @return A deep copy of the node
	 */
	static public ASTNode cloneNode(
			ASTNode node) {
		// ASTNode.copySubtree does not carry client properties over to the copy, so the "j2eif.*"
		// properties are copied separately below.
		ASTNode clonedNode = ASTNode.copySubtree(node.getAST(), node);
		
		// Clone properties
		PropertyVisitor propertyVisitor = new PropertyVisitor();
		// The original must be visited first, in collect mode, before the clone is visited;
		// swapping these three lines would apply nothing.
		node.accept(propertyVisitor);
		propertyVisitor.setCollectMode(false);
		clonedNode.accept(propertyVisitor);
		
		return clonedNode;
	}
	
	/**
	 * Gives a node that takes another's place the other's boxing and unboxing flags.
	 * @param from The replaced node
	 * @param to The node that replaces it
	 */
	static public void copyBoxingFlags(ASTNode from, ASTNode to) {
		to.setProperty("j2eif.boxing", from.getProperty("j2eif.boxing"));
		to.setProperty("j2eif.unboxing", from.getProperty("j2eif.unboxing"));
	}
	
	/**
	 * Returns whether a variable already has a qualifier.
	 * @param node The simple name of the variable (or MethodInvocation/FieldAccess)
	 * @return Whether a qualifier is set
	 */
	static public boolean hasQualifier(SimpleName node) {
		// A super method invocation always counts as qualified, whichever of its names is passed.
		if (node.getParent() instanceof SuperMethodInvocation) {
			return true;
		} else if (node.getParent() instanceof MethodInvocation) {
			MethodInvocation methodInvocation = (MethodInvocation) node.getParent();
			// The node may be an argument rather than the invoked name; only the invoked name can
			// be qualified by the expression.
			if (methodInvocation.getName() == node) {
				if (methodInvocation.getExpression() != null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else if (node.getParent() instanceof FieldAccess) {
			FieldAccess fieldAccess = (FieldAccess) node.getParent();
			// The name of a FieldAccess always has an expression in front of it; any other child
			// is not qualified by it.
			if (fieldAccess.getName() == node) {
				return true;
			} else {
				return false;
			}
		} else if (node.getParent() instanceof QualifiedName) {
			QualifiedName qualifiedName = (QualifiedName) node.getParent();
			// Only the right-hand part of a qualified name is qualified; the left part is itself
			// the qualifier.
			if (qualifiedName.getName() == node) {
				return true;
			} else {
				return false;
			}
		}
		else if (node.getParent() instanceof SwitchCase) {
			// A simple name directly under a SwitchCase must carry an IVariableBinding under
			// "j2eif.binding"; enum constant labels count as qualified.
			IVariableBinding varBinding = (IVariableBinding) node.getProperty("j2eif.binding");
			if(varBinding.isEnumConstant()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets a qualifier on a variable.
	 * @param node A node which has no qualifier set yet
	 * @param qualifier The qualifier to set
	 */
	static public void setQualifier(
			SimpleName node,
			Name qualifier) {
		// Null arguments and already qualified nodes are rejected before the tree is changed.
		if (node == null || qualifier == null) {
			throw new IllegalArgumentException("Arguments can't be null!");
		}
		if (hasQualifier(node)) {
			throw new IllegalArgumentException("Node has already a qualifier!");
		}
		
		// An unqualified invoked method name gets the qualifier as its expression, so no node is
		// replaced.
		if (node.getParent() instanceof MethodInvocation) {
			// Parent is a method invocation: lets connect the expression attribute
			MethodInvocation methodInvocation = (MethodInvocation) node.getParent();
			if (methodInvocation.getName() == node) {
				methodInvocation.setExpression(qualifier);
				return;
			}
		}
		
		// Construct qualified name, immediately replace node to ensure tree coherence
    QualifiedName qn = node.getAST().newQualifiedName(qualifier,
        (SimpleName) cloneNode(node));
		// Only the type binding is moved to the new qualified name; "j2eif.binding" stays on the
		// cloned inner name.
		qn.setProperty("j2eif.typeBinding", node.getProperty("j2eif.typeBinding"));
		// The original node is replaced only after the qualified name is fully built.
		replaceNode(node, qn);
	}
	
	/**
	 * Creates a primitive cast. Produces something like '(cast)(something)' where '(something)' is
	 * the passed expression.
	 * @param castType The cast to perform
	 * @param expression The expression to cast
	 * @return The resulting parenthesized cast expression
	 */
	static public CastExpression createCast(ITypeBinding castType, Expression expression){
		// The parentheses keep precedence intact, e.g. casting a + b gives (int)(a + b) rather
		// than (int) a + b.
		ParenthesizedExpression parenthesizedExpression = expression.getAST().newParenthesizedExpression();
		parenthesizedExpression.setProperty("j2eif.typeBinding", expression.getProperty("j2eif.typeBinding"));
		// The expression must not have a parent yet, because JDT rejects adding a node that is
		// already in a tree.
		parenthesizedExpression.setExpression(expression);
		
		CastExpression castExpression = expression.getAST().newCastExpression();		
		// The parentheses keep the type of the inner expression; only the cast carries the target
		// type.
		castExpression.setProperty("j2eif.typeBinding", castType);
		castExpression.setType(createType(expression.getAST(), castType));
		castExpression.setExpression(parenthesizedExpression);
		return castExpression;
	}
	
	/**
	 * Returns the primitive type for an object type.
	 * @param typeBinding The object type resolved by JDT
	 * @param ast AST object to create primitive bindings
	 * @param mustWork Whether this search must succeed
	 * @return The primitive type or, if the type is another object, the object type
	 */
	static public ITypeBinding getPrimitiveType(ITypeBinding typeBinding, AST ast, boolean mustWork) {
		// Boolean-related
		String name = typeBinding.getName();
		if (name.equals("Boolean")) {
			return ast.resolveWellKnownType("boolean");
		} else if (name.equals("Character")) {
			return ast.resolveWellKnownType("char");
		} else if (name.equals("Byte")) {
			return ast.resolveWellKnownType("byte");
		} else if (name.equals("Short")) {
			return ast.resolveWellKnownType("short");
		} else if (name.equals("Integer")) {
			return ast.resolveWellKnownType("int");
		} else if (name.equals("Long")) {
			return ast.resolveWellKnownType("long");
		} else if (name.equals("Float")) {
			return ast.resolveWellKnownType("float");
		} else if (name.equals("Double")) {
			return ast.resolveWellKnownType("double");
		} else {
			// With mustWork false, a non-wrapper type is returned unchanged instead of failing.
			if (mustWork) {
				throw new RuntimeException("Unsupported unboxing from \"" + name + "\"!");
			} else {
				return typeBinding;
			}
		}
	}
	
	/**
	 * Get the super method of a super type for a specific method.
	 * @param subMethodBinding Binding of the originating method
	 * @param specificSuperTypeBinding If the supermethod is declared in some super class use this parameter to get to it
	 * @param ignoreAbstract Whether to ignore abstract methods
	 * @return The method which is redefined, interface method met for the first time or null if there is no such method
	 */
	static public IMethodBinding getSuperMethod(
			IMethodBinding subMethodBinding,
			ITypeBinding specificSuperTypeBinding,
			boolean ignoreAbstract) {
		// Escape constructors, static or private methods
		if (subMethodBinding.isConstructor()) {
			// Constructors, private and static methods never override, so there is nothing to
			// search for.
			return null;
		} else if (Modifier.isPrivate(subMethodBinding.getModifiers())) {
			return null;
		} else if (Modifier.isStatic(subMethodBinding.getModifiers())) {
			return null;
		}

		// Traverse hierarchy
		if (specificSuperTypeBinding != null) {
			for (IMethodBinding superMethodBinding : specificSuperTypeBinding.getDeclaredMethods()) {
				// Private and static methods of a supertype cannot be overridden and are skipped.
				if (Modifier.isPrivate(superMethodBinding.getModifiers())
						|| Modifier.isStatic(superMethodBinding.getModifiers())) {
					continue;
				} else if (ignoreAbstract && Modifier.isAbstract(superMethodBinding.getModifiers())) {
					continue;
				} else if (subMethodBinding.isSubsignature(superMethodBinding)) {
					// The generic declaration is returned, not a parameterized instance of it.
					return superMethodBinding.getMethodDeclaration();
				}
			}
		} else {
			// With no start type, the search begins at the declaring class, but that class's own
			// methods are not scanned, so the method itself is never returned.
			specificSuperTypeBinding = subMethodBinding.getDeclaringClass();
		}

		// The whole superclass chain is searched before any interface, so a class method wins over
		// an interface method.
		ITypeBinding superSuperTypeBinding = specificSuperTypeBinding.getSuperclass();
		// For interfaces and for java.lang.Object, getSuperclass returns null, which ends the
		// recursion.
		if (superSuperTypeBinding != null) {
			IMethodBinding ret = getSuperMethod(subMethodBinding, superSuperTypeBinding, ignoreAbstract);
			if (ret != null) {
				return ret;
			}
		}
		
		// Search interfaces last
		if(!ignoreAbstract) {
			for (ITypeBinding superInterface : specificSuperTypeBinding.getInterfaces()) {
				IMethodBinding ret = getSuperMethod(subMethodBinding, superInterface, ignoreAbstract);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}
	
	/**
	 * Searches the (P)AST for the next parent with the appropriate type.
	 * @param child The child node to start from
	 * @param ancestorClass The parent node type to search for
	 * @return The parent node or null if not found 
	 */
	static public ASTNode getAncestor(
			ASTNode child,
			Class ancestorClass) {
	  // The search starts at the parent, so the child itself is never returned.
	  for(ASTNode cur = child.getParent(); cur != null; cur = cur.getParent()) {
	    // The class must match exactly; subclasses of ancestorClass do not match.
	    if(cur.getClass() == ancestorClass)
	      return cur;
	  }
	  return null;
	}
	
	/**
	 * Searches the (P)AST for the next parent statement. The parent statement is the first statement which is
	 * immediate child of a block. Returns itself if node is a statement.
	 * @param node The child node to start from
	 * @return The parent statement node
	 */
	static public Statement getParentStatement(ASTNode node) {
		// The node itself is checked first, e.g. a statement directly inside a block is returned
		// as is.
		ASTNode cur = node;
		while(cur.getParent() != null) {
			if(cur.getParent() instanceof Block) {
				return (Statement) cur;
			}
			cur = cur.getParent();
		}
		// This is null when no ancestor lies in a Block, e.g. for a field initializer.
		return null;
	}	
	
	/**
	 * Finds a variable name which is not in use inside the enclosing method.
	 * @param someNode Any node located inside the method for which to look for a free variable name
	 * @param name A name prefix which will be used for all temp variables
	 * @return A free variable name
	 */
	static public String getFreeTmpName(ASTNode someNode, String name) {
		ASTNode parentMethod;
		if(someNode instanceof MethodDeclaration) {
			parentMethod = someNode;
		} else {
			// someNode lies inside a MethodDeclaration, or inside an initializer block, whose
			// statements FieldInitializationSeparator moves into methods later.
			parentMethod = getAncestor(someNode, MethodDeclaration.class);
			if (parentMethod == null) {
				parentMethod = getAncestor(someNode, Initializer.class);
			}
		}
		TempNameCreator tempNameCreator = new TempNameCreator(name);
		parentMethod.accept(tempNameCreator);
		return tempNameCreator.getFreeTmpName();
	}
	
	/**
	 * Returns whether a for loop has a initializer block.
	 * @param forStatement The for statement to test
	 * @return If an initializer block is detected
	 */
	static public boolean hasLoopInitializersBlock(ForStatement forStatement) {
		// The loop body must already be a Block, or this cast fails.
		List statements = ((Block) forStatement.getBody()).statements();
		if(statements.size() == 0) {
			return false;
		}
		ASTNode node = (Statement) statements.get(0);
		// The initializer block is expected as the first statement of the body and must carry the
		// "j2eif.forInitializersBlock" tag.
		if(node instanceof Block == false) {
			return false;
		}
		return getBooleanProperty(node, "j2eif.forInitializersBlock");
	}
	
	/**
	 * Returns whether a for loop has a update initializer block.
	 * @param forStatement The for statement to test
	 * @return If an update block
	 */
	static public boolean hasLoopUpdatersBlock(ForStatement forStatement) {
		List statements = ((Block) forStatement.getBody()).statements();
		if(statements.size() == 0) {
			return false;
		}
		// The updater block is expected as the last statement; only its tag is checked, not its
		// node type.
		ASTNode node = (Statement) statements.get(statements.size() - 1);
		return getBooleanProperty(node, "j2eif.forUpdatersBlock");
	}
	
	
	/**
	 * Returns the size rank of a primitive type name.
	 * @param name The primitive type name
	 * @return The size rank
	 */
	public static int getPrimitiveSize(String name) {
		// The results are ranks for ordering only, not sizes in bytes; char shares rank 3 with
		// int, and boolean ranks lowest.
		if(name.equals("boolean")) {
			return 0;
		} else if(name.equals("byte")) {
			return 1;
		} else if(name.equals("short")) {
			return 2;
		} else if(name.equals("int")) {
			return 3;
		} else if(name.equals("char")) {
			return 3;
		} else if(name.equals("long")) {
			return 4;
		} else if(name.equals("float")) {
			return 5;
		} else if(name.equals("double")) {
			return 6;
		} else {
			throw new RuntimeException("Non-supported type for getPrimitiveSize() name: " + name);
		}
	}
	
	
	/**
	 * Replaces the specified node with the specified new node.
	 * @param oldNode The old node to replace
	 * @param newNode The node to replace with
	 */
	static public void replaceNode(
			ASTNode oldNode,
			ASTNode newNode) {
		// oldNode must have a parent; a root node has no location in a parent.
		StructuralPropertyDescriptor structuralPropertyDescriptor = oldNode.getLocationInParent();
		// newNode must not have a parent yet; JDT rejects it otherwise.
		if (structuralPropertyDescriptor.isChildProperty()) {
			oldNode.getParent().setStructuralProperty(
					oldNode.getLocationInParent(),
					newNode);
		} else if (structuralPropertyDescriptor.isChildListProperty()) {
			List children = ((List) oldNode.getParent().getStructuralProperty(oldNode.getLocationInParent()));
			// indexOf finds the exact node because ASTNode equality is identity.
			children.set(children.indexOf(oldNode), newNode);
		} else {
			throw new RuntimeException("Unsupported ASTUtilities.replaceNode() action?!");
		}
	}
	
	/**
	 * Adds a new statement before a node, connected to the containing block.
	 * @param newStatement The new statement not yet connected to any block
	 * @param someNode The node before which to insert the statement
	 */
	static public void addStatementBeforeNode(Statement newStatement, ASTNode someNode) {
		Statement curStatement = getParentStatement(someNode);
		// someNode must lie inside a Block, or getParentStatement returns null and this line
		// fails.
		Block parentBlock = (Block) curStatement.getParent();
		// Inserting at the index of the current statement shifts that statement back by one, so
		// the new statement ends up directly before it.
		parentBlock.statements().add(parentBlock.statements().indexOf(curStatement), newStatement);
	}
	
	/**
	 * When creating a variable declaration, this method has to be used to ensure all variable bindings are set
	 * correctly. This method creates a declaration for a simple variable plus all required special bindings.
	 * @param ast The AST handler 
	 * @param declarationType The declaration type
	 * @param fragmentName The simple name (no qualifier) of the variable
	 * @param fragmentInitializer The initializer expression
	 * @return The new variable declaration statement
	 */
	static public VariableDeclarationStatement createVariableDeclarationStatement(
			AST ast,
			ITypeBinding declarationType,
			SimpleName fragmentName,
			Expression fragmentInitializer) {
		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		// fragmentName must not have a parent yet; it becomes the declared name.
		fragment.setName(fragmentName);
		fragment.setInitializer(fragmentInitializer);

		VariableDeclarationStatement declarationStatement = ast.newVariableDeclarationStatement(fragment);
		declarationStatement.setType(createType(ast, declarationType));
		
		// The binding wraps the finished declaration, so it is set only after the type has been
		// attached.
		fragmentName.setProperty("j2eif.binding", new OwnVariableBinding(declarationStatement));
		fragmentName.setProperty("j2eif.typeBinding", declarationType);
		return declarationStatement;
	}

	/**
	 * When creating a variable declaration, this method has to be used to ensure all variable bindings are set
	 * correctly. This method creates a declaration for a simple variable plus all required special bindings.
	 * @param ast The AST handler 
	 * @param declarationType The declaration type
	 * @param fragmentName The simple name (no qualifier) of the variable
	 * @param fragmentInitializer The initializer expression
	 * @return The new variable declaration expression
	 */
	static public VariableDeclarationExpression createVariableDeclarationExpression(
			AST ast,
			ITypeBinding declarationType,
			SimpleName fragmentName,
			Expression fragmentInitializer) {
		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		fragment.setName(fragmentName);
		fragment.setInitializer(fragmentInitializer);

		VariableDeclarationExpression declarationExpression = ast.newVariableDeclarationExpression(fragment);
		declarationExpression.setProperty("j2eif.typeBinding", declarationType);
		declarationExpression.setType(createType(ast, declarationType));
		
		// Unlike the statement variant, the declaration expression also carries the type binding
		// itself.
		fragmentName.setProperty("j2eif.binding", new OwnVariableBinding(declarationExpression));
		fragmentName.setProperty("j2eif.typeBinding", declarationType);
		return declarationExpression;
	}
	
	/**
	 * When creating a variable declaration, this method has to be used to ensure all variable bindings are set
	 * correctly. This method creates a declaration for a simple variable plus all required special bindings.
	 * @param ast The AST handler 
	 * @param declarationType The declaration type
	 * @param fragmentName The simple name (no qualifier) of the variable
	 * @param fragmentInitializer The initializer expression
	 * @return The new field declaration
	 */
	static public FieldDeclaration createFieldDeclaration(
			AST ast,
			ITypeBinding declarationType,
			SimpleName fragmentName,
			Expression fragmentInitializer) {
		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		fragment.setName(fragmentName);
		fragment.setInitializer(fragmentInitializer);

		FieldDeclaration fieldDeclaration = ast.newFieldDeclaration(fragment);
		fieldDeclaration.setProperty("j2eif.typeBinding", declarationType);
		fieldDeclaration.setType(createType(ast, declarationType));
		
		fragmentName.setProperty("j2eif.binding", new OwnVariableBinding(fieldDeclaration));
		fragmentName.setProperty("j2eif.typeBinding", declarationType);
		return fieldDeclaration;
	}
	
	/**
	 * When creating a variable declaration, this method has to be used to ensure all variable bindings are set
	 * correctly. This method creates a declaration for a parameter plus all required special bindings.
	 * @param ast The AST handler 
	 * @param declarationType The declaration type
	 * @param fragmentName The simple name (no qualifier) of the variable
	 * @param fragmentInitializer The initializer expression
	 * @return The new single variable declaration
	 */
	static public SingleVariableDeclaration createSingleVariableDeclaration(
			AST ast,
			ITypeBinding declarationType,
			SimpleName fragmentName,
			Expression fragmentInitializer) {
	    SingleVariableDeclaration declaration = ast.newSingleVariableDeclaration();
	    declaration.setType(createType(ast, declarationType));
	    declaration.setName(fragmentName);
	    // The initializer may be null, as for a plain parameter.
	    declaration.setInitializer(fragmentInitializer);
	    fragmentName.setProperty("j2eif.binding", new OwnVariableBinding(declaration));
      fragmentName.setProperty("j2eif.typeBinding", declarationType);
      return declaration;
	}
	
	/**
	 * Creates a (P)AST type from a ITypeBinding. 
	 * @param ast the Ast object. E.g.: node.getAST();
	 * @param typeBinding The type binding to convert
	 * @return The converted type
	 */
	static public Type createType(
			AST ast,
			ITypeBinding typeBinding) {
	  // When switched on, this prints the binding details and the resulting name for every type
	  // created.
	  boolean debug = false;
	  if(debug) 
	    printBindingInformation(typeBinding);
		
		
		if (typeBinding.isPrimitive()) {
			// JDT reports void as primitive too; toCode also accepts it.
			return ast.newPrimitiveType(PrimitiveType.toCode(typeBinding.getName()));
		} else if (typeBinding.isArray()) {        
			return ast.newArrayType(createType(ast, typeBinding.getComponentType()));
		}
		
		// Generics are dropped, e.g. List<String> becomes the raw List.
		if (typeBinding.isParameterizedType()) {
			// Return default/raw type
			return createType(ast, typeBinding.getErasure());
		} else if (typeBinding.isWildcardType()) {
			ITypeBinding bound = typeBinding.getBound();
			// "? extends Number" becomes Number; "?" and "? super X" become Object.
			if (bound != null && typeBinding.isUpperbound()) {
				return createType(ast, bound);
			} else {
				return createType(ast, ast.resolveWellKnownType("java.lang.Object"));
			}
		} else if (typeBinding.isTypeVariable() || typeBinding.isCapture()) {
			// Type variables and captures have no fixed class and are mapped to Object.
			return createType(ast, ast.resolveWellKnownType("java.lang.Object"));
		} else {	 
		  if(debug) {
		    System.err.println("->" + " " + javaToEiffelClassName(typeBinding));
      }
		  
		  // The simple type holds the Eiffel class name, e.g. java.util.Map$Entry becomes
		  // JAVA_UTIL_MAP_ENTRY.
		  SimpleName simpleName = ast.newSimpleName(javaToEiffelClassName(typeBinding));				
			simpleName.setProperty("j2eif.binding", typeBinding);
			simpleName.setProperty("j2eif.typeBinding", typeBinding);
			return ast.newSimpleType(simpleName);
		}
	}
	
	/**
	 * Prints the capabilities of a type binding to the console.
	 * @param typeBinding The type to print the bindings for 
	 */
  static public void printBindingInformation(ITypeBinding typeBinding) {
    // Debug output to standard error; createType calls this only when its debug flag is on.
    System.err.println(typeBinding.getName() + " (" + typeBinding.getBinaryName() + "):");
    if(typeBinding.isParameterizedType()) { System.err.println("- isParameterizedType"); }
    if(typeBinding.isGenericType()) { System.err.println("- isGenericType"); }
    if(typeBinding.isWildcardType()) { System.err.println("- isWildcardType"); }
    if(typeBinding.isAnonymous()) { System.err.println("- isAnonymous"); }
    if(typeBinding.isCapture()) { System.err.println("- isCapture"); }
    if(typeBinding.isClass()) { System.err.println("- isClass"); }
    if(typeBinding.isFromSource()) { System.err.println("- isFromSource"); }
    if(typeBinding.isLocal()) { System.err.println("- isLocal"); }
    if(typeBinding.isMember()) { System.err.println("- isMember"); }
    if(typeBinding.isNested()) { System.err.println("- isNested"); }
    if(typeBinding.isNullType()) { System.err.println("- isNullType"); }
    if(typeBinding.isRawType()) { System.err.println("- isRawType"); }
    if(typeBinding.isTopLevel()) { System.err.println("- isTopLevel"); }
    if(typeBinding.isTypeVariable()) { System.err.println("- isTypeVariable"); }
    if(typeBinding.isUpperbound()) { System.err.println("- isUpperbound"); }
    if(typeBinding.isAnnotation()) { System.err.println("- isAnnotation"); }
    if(typeBinding.isArray()) { System.err.println("- isArray"); }
    if(typeBinding.isEnum()) { System.err.println("- isEnum"); }
    if(typeBinding.isInterface()) { System.err.println("- isInterface"); }
    if(typeBinding.isPrimitive()) { System.err.println("- isPrimitive"); }
    
    ITypeBinding related;
    related = typeBinding.getErasure();
    if(related != null) { System.err.println("- getErasure: " + related.getName()); }
    related = typeBinding.getBound();
    if(related != null) { System.err.println("- getBound: " + related.getName()); }
    related = typeBinding.getElementType();
    if(related != null) { System.err.println("- getElementType: " + related.getName()); }
    related = typeBinding.getTypeDeclaration();
    if(related != null) { System.err.println("- getTypeDeclaration: " + related.getName()); }
    related = typeBinding.getWildcard();
    if(related != null) { System.err.println("- getWildcard: " + related.getName()); }
    related = typeBinding.getComponentType();
    if(related != null) { System.err.println("- getComponentType: " + related.getName()); }
    related = typeBinding.getDeclaringClass();
    if(related != null) { System.err.println("- getDeclaringClass: " + related.getName()); }
    related = typeBinding.getSuperclass();
    if(related != null) { System.err.println("- getSuperclass: " + related.getName()); }
    
    ITypeBinding[] typeBindings;
    typeBindings = typeBinding.getTypeParameters();
    if(typeBindings != null) {    
      for(ITypeBinding item: typeBindings) { System.err.println("- getTypeParameters: " + item.getName()); }
    }
    typeBindings = typeBinding.getTypeArguments();
    if(typeBindings != null) {
      for(ITypeBinding item: typeBindings) { System.err.println("- getTypeArguments: " + item.getName()); }
    }
    typeBindings = typeBinding.getDeclaredTypes();
    if(typeBindings != null) {
      for(ITypeBinding item: typeBindings) { System.err.println("- getDeclaredTypes: " + item.getName()); }
    }
    typeBindings = typeBinding.getInterfaces();
    if(typeBindings != null) {
      for(ITypeBinding item: typeBindings) { System.err.println("- getInterfaces: " + item.getName()); }
    }
    typeBindings = typeBinding.getTypeBounds();
    if(typeBindings != null) {
      for(ITypeBinding item: typeBindings) { System.err.println("- getTypeBounds: " + item.getName()); }
    }

  }
	
	/**
	 * Various nodes are tagged with properties denoting their special status.
	 * This method searches for a special property and returns it if set or false, if not set.
	 * @param node The node to search
	 * @param propertyName The property name to search for
	 * @return The status
	 */
	static public boolean getBooleanProperty(
			ASTNode node,
			String propertyName) {
		// A property that is set but not a Boolean causes a ClassCastException; an unset property
		// yields false.
		Boolean value = (Boolean) node.getProperty(propertyName);
		if (value != null && value) {
			return true;
		}
		return false;
	}
	
	/**
	 * Converts a Java type to an Eiffel type name.
	 * @param classBinding The type to convert
	 * @return The class name as it appears in the Eiffel AST; alias names will _not_ be handled by this function!
	 */
	public static String javaToEiffelClassName(ITypeBinding classBinding) {
    // Erasure comes first, so parameterized and raw types map to the same name.
    classBinding = classBinding.getErasure(); // Remove generics
		if(classBinding.isArray()) {
			// Arrays nest, e.g. int[][] becomes JAVA_ARRAY [ JAVA_ARRAY [ INTEGER_32 ] ].
			return "JAVA_ARRAY [ " + javaToEiffelClassName(classBinding.getComponentType()) + " ]";
		} else if(classBinding.isPrimitive()) {
			// Handle primitive type names
			String name = classBinding.getName();
			if(name.equals("boolean")) {
				return "BOOLEAN";
			} else if(name.equals("char")) {
				// Java char maps to a 32-bit Eiffel character.
				return "CHARACTER_32";
			} else if(name.equals("byte")) {
				return "INTEGER_8";
			} else if(name.equals("short")) {
				return "INTEGER_16";
			} else if(name.equals("int")) {
				return "INTEGER_32";
			} else if(name.equals("long")) {
				return "INTEGER_64";
			} else if(name.equals("float")) {
				return "REAL_32";
			} else if(name.equals("double")) {
				return "REAL_64";
			} else {
				throw new RuntimeException("Unhandled primitive type: " + name);
			}
		} else {
			// The binary name is used so that nested classes keep their '$' separator, which the
			// string overload turns into '_'.
			return javaToEiffelClassName(classBinding.getBinaryName());
		}
	}
	
	/**
	 * Converts a Java type to an Eiffel type name.
	 * @param javaBinaryName The type to convert
	 * @return The class name as it appears in the Eiffel AST; alias names will _not_ be handled by this function!
	 */
	public static String javaToEiffelClassName(String javaBinaryName) {
		// Underscores are escaped first so that names stay apart: a.b_c gives A_B_1C and a_b.c
		// gives A_1B_C, where both would otherwise give A_B_C.
		return javaBinaryName.replaceAll("_", "_1")	// Ensure underscores don't conflict with the following regexps
				.replaceAll("[\\$\\.]", "_").toUpperCase();
	}
}
