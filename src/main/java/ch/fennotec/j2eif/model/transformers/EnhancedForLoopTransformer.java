/*
 * Rewrites every Java enhanced for loop in the compilation's ASTs into a classic for loop.
 * transform visits each AST, and endVisit picks one of two rewrites depending on whether the loop
 * expression's stored type binding is an array. The array rewrite evaluates the expression once
 * into a temporary just before the loop and walks it with an int index. The iterable rewrite calls
 * iterator() in the initializer and drives the loop with hasNext() and a cast of next(). Both copy
 * the original body behind a declaration of the loop variable, and give every new node its type
 * through the j2eif properties the code reads back.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class EnhancedForLoopTransformer extends Transformer {

    @Override
    @SuppressWarnings("unchecked")
    public void transform(final EiffelCompiler eiffelCompiler,
            final CompilationSource compilationSource) {

        // Each AST of the compilation source is visited with this transformer, so every enhanced
        // for statement found reaches endVisit.
        for (final ASTSource astSource : compilationSource.getAstList()) {
            astSource.getAst().accept(this);
        }
    }

    /**
     * endVisit runs after the loop's children have been visited, so an enhanced for nested in the
     * body is already rewritten when that body is cloned. The choice reads the expression's type
     * from the j2eif.typeBinding property: int[] xs takes the array path, a List<String> takes the
     * iterator path.
     */
    @Override
    public void endVisit(final EnhancedForStatement node) {

        if (((ITypeBinding) node.getExpression().getProperty("j2eif.typeBinding")).isArray()) {
            handleEnhancedArrayForStatement(node);
        } else {
            handleEnhancedIteratorForStatement(node);
        }
    }

    //// HANDLERS

    @SuppressWarnings("unchecked")
    private void handleEnhancedArrayForStatement(final EnhancedForStatement node) {

        // The AST's well-known int binding types the index declaration, its 0 initializer, the
        // length access and the increment.
        final ITypeBinding intType = node.getAST().resolveWellKnownType("int");

        // Temporary names are requested relative to the loop node, one per prefix, for the copied
        // array and the index.
        final String tmpArrayName = ASTUtilities.getFreeTmpName(node, "enhanced_for_array");
        final String tmpIndexName = ASTUtilities.getFreeTmpName(node, "enhanced_for_index");

        final ITypeBinding arrayType = (ITypeBinding) node.getExpression().getProperty("j2eif.typeBinding");

        // JAVA:
        // <modifiers> <type> <parameter_name> : expression <statement>
        // NOTE <parameter_name> is reused in <statement>

        // 1. VariableDeclarationStatement for <tmp_array>
        // --> <arrayType> <tmpArrayName> := <expression>

        final SimpleName tmpArrayVar = node.getAST().newSimpleName(tmpArrayName);

        // Holding the array in a temporary means the loop expression runs once, before the loop,
        // and not on each condition check or element read; the expression is cloned because the
        // original node is about to be replaced.
        final VariableDeclarationStatement arrayDeclaration =
                                    ASTUtilities.createVariableDeclarationStatement(
                                        node.getAST(),
                                        arrayType,
                                        tmpArrayVar,
                                        (Expression) ASTUtilities.cloneNode(node.getExpression()));

        // 2. VariableDeclarationExpression for <tmp_idx>

        final SimpleName tmpIndexVar = node.getAST().newSimpleName(tmpIndexName);
        // New nodes have no resolved binding, so the literal gets its int type through the same
        // j2eif.typeBinding property that endVisit reads.
        final NumberLiteral tmpIndexInitializer = node.getAST().newNumberLiteral("0");
        tmpIndexInitializer.setProperty("j2eif.typeBinding", intType);

        final VariableDeclarationExpression variableDeclarationExpression =
                                        ASTUtilities.createVariableDeclarationExpression(
                                            node.getAST(),
                                            intType,
                                            tmpIndexVar,
                                            tmpIndexInitializer);

        // 3. InfixExpression
        // --> <tmpIndexName> < <tmpArrayName>.length

        final InfixExpression infixExpression = node.getAST().newInfixExpression();
        infixExpression.setProperty("j2eif.typeBinding", node.getAST().resolveWellKnownType("boolean"));
        // Each use of a temporary is a separate clone of its SimpleName, because a JDT node can
        // have only one parent in the tree.
        infixExpression.setLeftOperand((SimpleName) ASTUtilities.cloneNode(tmpIndexVar));
        infixExpression.setOperator(InfixExpression.Operator.LESS);

        // ---- field access "length"
        final QualifiedName qualifiedName = node.getAST().newQualifiedName(
                                            (Name) ASTUtilities.cloneNode(tmpArrayVar),
                                            node.getAST().newSimpleName("field_length"));
        // Both the qualified name and its field_length part are typed int, so a reader of either
        // node finds the length's type.
        qualifiedName.setProperty("j2eif.typeBinding", intType);
        qualifiedName.getName().setProperty("j2eif.typeBinding", intType);

        infixExpression.setRightOperand(qualifiedName);

        // 4. PostfixExpression for <tmp_idx>++

        final PostfixExpression postfixExpression = node.getAST().newPostfixExpression();
        // With initializer 0, bound length and this increment, an array of length 3 is read at
        // indices 0, 1 and 2, and an empty array never enters the body.
        postfixExpression.setProperty("j2eif.typeBinding", intType);
        postfixExpression.setOperand((SimpleName) ASTUtilities.cloneNode(tmpIndexVar));
        postfixExpression.setOperator(PostfixExpression.Operator.INCREMENT);

        // 5. VariableDeclarationStatement for <parameter_name>
        // --> <parameter_type> <parameter_name> := <tmp_array> [<tmp_id_name>]

        final ITypeBinding assignType = (ITypeBinding) node.getParameter().getName().getProperty("j2eif.typeBinding");

        // The element read tmpArray[tmpIndex] is typed with the loop parameter's own type, taken
        // from the parameter name, so the declaration below needs no cast.
        final ArrayAccess arrayAccess = node.getAST().newArrayAccess();
        arrayAccess.setProperty("j2eif.typeBinding", assignType);
        arrayAccess.setArray((SimpleName) ASTUtilities.cloneNode(tmpArrayVar));
        arrayAccess.setIndex((SimpleName) ASTUtilities.cloneNode(tmpIndexVar));

        // Re-declaring the loop variable as the first body statement lets the original statements,
        // which still refer to it by name, work unchanged.
        final VariableDeclarationStatement assignDeclaration =
                                                    ASTUtilities.createVariableDeclarationStatement(
                                                        node.getAST(),
                                                        assignType,
                                                        (SimpleName) ASTUtilities.cloneNode(node.getParameter().getName()),
                                                        arrayAccess);

        // WRAP IT INTO A FOR STATEMENT
        final ForStatement forStatement = node.getAST().newForStatement();

        // A ForStatement's initializers list holds expressions, which is why the index is built as
        // a VariableDeclarationExpression and not as a statement.
        forStatement.initializers().add(variableDeclarationExpression);
        forStatement.setExpression(infixExpression);
        forStatement.updaters().add(postfixExpression);

        // The new body holds the element declaration first, then copies of the original statements
        // in their original order.
        final Block forBody = node.getAST().newBlock();
        forBody.statements().add(assignDeclaration);
        forStatement.setBody(forBody);

        // Clone the original statements into our FOR statement body
        for (final Object o : ((Block) node.getBody()).statements()) {
            // Precondition: the loop body must be a Block. Its statements are cloned, not moved,
            // since the originals still belong to the node being replaced.
            final ASTNode curNode = (ASTNode) o;
            forBody.statements().add(ASTUtilities.cloneNode(curNode));
        }
        // Replace our enhanced FOR by our FOR statement
        ASTUtilities.replaceNode(node, forStatement);

        // Insert the array initialization before our FOR statement
        ASTUtilities.addStatementBeforeNode(arrayDeclaration, forStatement);
    }

    /**
     * Builds for (Iterator it = expr.iterator(); it.hasNext();) { T p = (T) it.next(); body },
     * where it is the temporary name requested below.
     */
    @SuppressWarnings("unchecked")
    private void handleEnhancedIteratorForStatement(final EnhancedForStatement node) {

        // All three bindings are resolved up front. iterator() is searched through the expression
        // type's hierarchy, while hasNext() and next() are searched only among the methods
        // declared on iterator()'s return type; each lookup throws a RuntimeException when its
        // method is absent.
        final IMethodBinding iteratorMethodBinding = getIteratorMethodBinding(node.getExpression());
        final ITypeBinding iteratorTypeBinding = iteratorMethodBinding.getReturnType();
        final IMethodBinding hasNextMethodBinding = getHasNextMethodBinding(iteratorTypeBinding);
        final IMethodBinding nextMethodBinding = getNextMethodBinding(iteratorTypeBinding);

        final ITypeBinding assignType = (ITypeBinding) node.getParameter().getName().getProperty("j2eif.typeBinding");
        // boolean types the loop condition; Object types the next() call, whose result the cast
        // below narrows.
        final ITypeBinding booleanTypeBinding = node.getAST().resolveWellKnownType("boolean");
        final ITypeBinding objectTypeBinding = node.getAST().resolveWellKnownType("java.lang.Object");

        // JAVA:
        // <modifiers> <type> <parameter_name> : expression <statement>
        // NOTE <parameter_name> is reused in <statement>

        // Build iterator expression
        // node.expression.iterator()

        final MethodInvocation iteratorInvocation = node.getAST().newMethodInvocation();
        // The invocation carries its result type and its method binding as properties, and its
        // name node repeats them under j2eif.binding and j2eif.typeBinding, the same layout used
        // for hasNext and next below.
        iteratorInvocation.setProperty("j2eif.typeBinding", iteratorTypeBinding);
        iteratorInvocation.setProperty("j2eif.methodBinding", iteratorMethodBinding);
        iteratorInvocation.setExpression((Expression) ASTUtilities.cloneNode(node.getExpression()));
        // The name comes from the binding found, which the search only returns when it is named
        // iterator.
        iteratorInvocation.setName(node.getAST().newSimpleName(iteratorMethodBinding.getName()));

        iteratorInvocation.getName().setProperty("j2eif.binding", iteratorMethodBinding);
        iteratorInvocation.getName().setProperty("j2eif.typeBinding", iteratorTypeBinding);

        // Build variable declaration expression <tmp_id_name>

        final SimpleName itTmpVar = node.getAST().newSimpleName(ASTUtilities.getFreeTmpName(node, "enhanced_iterator"));

        // Declaring the iterator in the for initializer scopes it to the loop and evaluates the
        // expression once.
        final VariableDeclarationExpression variableDeclarationExpression =
                                    ASTUtilities.createVariableDeclarationExpression(node.getAST(), iteratorTypeBinding, itTmpVar, iteratorInvocation);

        // Build hasNext() iterator boolean expression:
        // iterator.hasNext()

        final MethodInvocation hasNextInvocation = node.getAST().newMethodInvocation();
        hasNextInvocation.setProperty("j2eif.typeBinding", booleanTypeBinding);
        hasNextInvocation.setProperty("j2eif.methodBinding", hasNextMethodBinding);
        // hasNext and next each get their own clone of the temporary's name, as a node may have
        // only one parent.
        hasNextInvocation.setExpression((SimpleName) ASTUtilities.cloneNode(itTmpVar)); // <tmp_id_name>
        hasNextInvocation.setName(node.getAST().newSimpleName(hasNextMethodBinding.getName()));

        hasNextInvocation.getName().setProperty("j2eif.binding", hasNextMethodBinding);
        hasNextInvocation.getName().setProperty("j2eif.typeBinding", booleanTypeBinding);

        // Build iterator next() expression:
        // iterator.next()

        final MethodInvocation nextInvocation = node.getAST().newMethodInvocation();
        nextInvocation.setProperty("j2eif.typeBinding", objectTypeBinding);
        nextInvocation.setProperty("j2eif.methodBinding", nextMethodBinding);
        nextInvocation.setExpression((SimpleName)ASTUtilities.cloneNode(itTmpVar)); // <tmp_id_name>
        nextInvocation.setName(node.getAST().newSimpleName(nextMethodBinding.getName()));

        nextInvocation.getName().setProperty("j2eif.binding", nextMethodBinding);
        nextInvocation.getName().setProperty("j2eif.typeBinding", objectTypeBinding);

        // Build cast statement
        // (<parameter_type>)(iterator.next())

        final CastExpression castExpression = node.getAST().newCastExpression();
        // next() is typed as Object, so this cast is what gives the loop variable its declared
        // parameter type.
        // A primitive loop variable gets the element's wrapper, which BoxingTransformer unboxes.
        final ITypeBinding castType = assignType.isPrimitive() ? BoxingTransformer.getWrapperType(assignType, node.getAST()) : assignType;
        castExpression.setProperty("j2eif.typeBinding", castType);
        // The unboxing flag is set only for a primitive loop variable; a null value leaves the
        // property unset. For example, int x over a List<Integer> casts to Integer flagged for
        // unboxing, while String s casts to String with no flag.
        castExpression.setProperty("j2eif.unboxing", assignType.isPrimitive() ? Boolean.TRUE : null);
        castExpression.setType(ASTUtilities.createType(node.getAST(), castType));
        castExpression.setExpression(nextInvocation);

        // Build assignment statement
        // <parameter_type> <parameter_name> := (<parameter_type>)(iterator.next())

        final VariableDeclarationStatement assignDeclaration =
                                                ASTUtilities.createVariableDeclarationStatement(
                                                    node.getAST(),
                                                    assignType,
                                                    (SimpleName) ASTUtilities.cloneNode(node.getParameter().getName()),
                                                    castExpression);

        // WRAP IT INTO A FOR STATEMENT

        final ForStatement forStatement = node.getAST().newForStatement();

        // No updater is added: the loop advances only through the next() call in the body's first
        // statement.
        forStatement.initializers().add(variableDeclarationExpression);
        forStatement.setExpression(hasNextInvocation);

        final Block forBody = node.getAST().newBlock();
        forBody.statements().add(assignDeclaration);
        forStatement.setBody(forBody);

        // Clone the original statements into our FOR statement body
        for (final Object o : ((Block) node.getBody()).statements()) {
            // As in the array case, the body must be a Block, and its statements are cloned behind
            // the loop variable's declaration.
            final ASTNode curNode = (ASTNode)o;
            forBody.statements().add(ASTUtilities.cloneNode(curNode));
        }

        // Replace our enhanced FOR by our FOR statement
        ASTUtilities.replaceNode(node, forStatement);
    }


    //// HELPER

    private IMethodBinding getIteratorMethodBinding(final Expression expression) {
        // Search through all class hierarchy to find the method .iterator()
        ITypeBinding cur = (ITypeBinding) expression.getProperty("j2eif.typeBinding");
        // The superclass chain is walked first. getSuperclass() is null for interfaces and Object,
        // and then the interfaces met so far are searched in turn, each adding its own super
        // interfaces (Queue inherits iterator() from Collection). The first method named iterator
        // wins, whatever its parameters.
        final List<ITypeBinding> interfaces = new ArrayList<ITypeBinding>();
        // Example: for class A extends B implements Iterable<X>, with iterator() declared in
        // neither A nor B, cur goes A, B, Object along superclass links while Iterable is queued.
        // Object has no superclass, so Iterable is taken from the queue and its iterator() is
        // returned.
        while (cur != null) {
            for (final IMethodBinding mb : cur.getDeclaredMethods()) {
                if (mb.getName().equals("iterator")) {
                    return mb;
                }
            }
            interfaces.addAll(Arrays.asList(cur.getInterfaces()));
            // An interface reached through two paths is queued and searched twice. Once the
            // superclass is null and the queue is empty, cur becomes null and the loop ends in the
            // exception below.
            cur = cur.getSuperclass() != null || interfaces.isEmpty() ? cur.getSuperclass() : interfaces.remove(0);
        }
        throw new RuntimeException(".iterator() method not found!");
    }

    private IMethodBinding getHasNextMethodBinding(final ITypeBinding iteratorTypeBinding) {
        // Supertypes of the iterator type are not searched; the first declared method named
        // hasNext is returned.
        for (final IMethodBinding mb : iteratorTypeBinding.getDeclaredMethods()) {
            if (mb.getName().equals("hasNext")) {
                return mb;
            }
        }
        throw new RuntimeException(".hasNext() method not found!");
    }

    private IMethodBinding getNextMethodBinding(final ITypeBinding iteratorTypeBinding) {
        // Same direct search as for hasNext, matching the name next.
        for (final IMethodBinding mb : iteratorTypeBinding.getDeclaredMethods()) {
            if (mb.getName().equals("next")) {
                return mb;
            }
        }
        throw new RuntimeException(".next() method not found!");
    }
}
