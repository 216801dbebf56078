/*
 * Replaces each Java enum declaration with an abstract class of the same name that extends the
 * enum's superclass. endVisit turns every enum constant into a public static field and copies all
 * other member declarations. It then makes each constructor take two leading parameters for the
 * superclass's single constructor and pass them on through a super call. addEnumMethods adds
 * static values() and valueOf(String) declarations before the new class takes the enum's place in
 * the tree.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;
import ch.fennotec.j2eif.model.utilities.OwnMethodBinding;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class EnumerationTransformer extends Transformer {
    @Override
    @SuppressWarnings("unchecked")
    public void transform(final EiffelCompiler eiffelCompiler,
            final CompilationSource compilationSource) {

        // Each AST of the compilation source is visited so every enum declaration reaches
        // endVisit.
        for (final ASTSource astSource : compilationSource.getAstList()) {
            astSource.getAst().accept(this);
        }
    }

    /**
     * endVisit runs after the enum's members are visited, so an enum nested inside it has already
     * been replaced when members are cloned.
     */
    @Override
    public void endVisit(final EnumDeclaration node) {
        // The superclass comes from the stored type binding of the enum's name; for an enum the
        // language makes this java.lang.Enum, whose constructor takes a String name and an int
        // ordinal.
        final ITypeBinding superClassBinding =
                ((ITypeBinding) node.getName().getProperty("j2eif.typeBinding")).getSuperclass();

        IMethodBinding enumConstructorBinding = null;

        // Exactly one constructor is expected on the superclass: a second one throws, and none
        // leaves the binding null for the super calls built below.
        for (final IMethodBinding mb : superClassBinding.getDeclaredMethods()) {
            if (mb.isConstructor()) {
                if (enumConstructorBinding != null) {
                    throw new RuntimeException("Only one constructor expected?!");
                }

                enumConstructorBinding = mb;
            }
        }

        // Constructors of the new class are collected here so each can be given the super call
        // after all members are copied.
        final List<MethodDeclaration> constructors = new LinkedList<MethodDeclaration>();

        // create our replacement class
        final TypeDeclaration typeDeclaration = node.getAST().newTypeDeclaration();

        // java:ABSTRACT eif:DESCENDANTS
        typeDeclaration.modifiers().add(node.getAST().newModifier(Modifier.ModifierKeyword.ABSTRACT_KEYWORD));
        // <node.getName()>
        typeDeclaration.setName((SimpleName) ASTUtilities.cloneNode(node.getName()));

        // extends <superclass_type>
        typeDeclaration.setSuperclassType(ASTUtilities.createType(node.getAST(), superClassBinding));

        // Transform enum constants to class with static fields of same typename
        for (final EnumConstantDeclaration cd : (List<EnumConstantDeclaration>) node.enumConstants()) {
            // Each constant becomes a field typed by the constant name's stored binding, with no
            // initializer; RED in enum Color becomes public static Color RED.
            final FieldDeclaration fieldDeclaration =
                    ASTUtilities.createFieldDeclaration(
                            node.getAST(),
                            (ITypeBinding) cd.getName().getProperty("j2eif.typeBinding"),
                            (SimpleName) ASTUtilities.cloneNode(cd.getName()),
                            null);

            fieldDeclaration.modifiers().add(node.getAST().newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
            fieldDeclaration.modifiers().add(node.getAST().newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));

            typeDeclaration.bodyDeclarations().add(fieldDeclaration);
        }

        // Copy all declarations into our replacement class (fields, methods, etc...)
        for (final BodyDeclaration bd : (List<BodyDeclaration>) node.bodyDeclarations()) {
            // Declarations are cloned because the originals stay attached to the enum node until
            // it is replaced.
            final BodyDeclaration bdCloned = (BodyDeclaration) ASTUtilities.cloneNode(bd);
            typeDeclaration.bodyDeclarations().add(bdCloned);

            // Only constructors are collected; fields and other methods are copied unchanged.
            if (bdCloned instanceof MethodDeclaration) {
                final MethodDeclaration methodDeclaration = (MethodDeclaration) bdCloned;
                if (methodDeclaration.isConstructor()) {
                    // note: constructors need to be fixed as they need the parameters of the
                    //       super constructor, which are not declared in the constructor declaration
                    constructors.add(methodDeclaration);
                }
            }
        }


        // With no declared constructor there is nowhere to put the super call, so a private, empty
        // constructor named after the class is added and collected.
        if (constructors.isEmpty()) {
            // if there is no constructor, we create one
            final MethodDeclaration constructor = typeDeclaration.getAST().newMethodDeclaration();
            constructor.modifiers().add(typeDeclaration.getAST().newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
            constructor.setName((SimpleName) ASTUtilities.cloneNode(typeDeclaration.getName()));
            // The created constructor's name gets a binding built from the declaration itself,
            // since no parser binding exists for it.
            constructor.getName().setProperty("j2eif.binding", new OwnMethodBinding(constructor));
            constructor.setConstructor(true);
            constructor.setBody(typeDeclaration.getAST().newBlock());

            typeDeclaration.bodyDeclarations().add(constructor);
            constructors.add(constructor);
        }


        //  create super(x, y) constructor call
        for (final MethodDeclaration constructor : constructors) {
            // Each constructor gets its own SuperConstructorInvocation, bound to the superclass
            // constructor found above.
            final SuperConstructorInvocation superInvocation = node.getAST().newSuperConstructorInvocation();

            superInvocation.setProperty("j2eif.methodBinding", enumConstructorBinding);

            // The loop runs for i = 0 and 1, inserting String arg0 at index 0 and int arg1 at
            // index 1 ahead of existing parameters. Each name is passed to super in the same
            // order, so Color(int rgb) becomes Color(String arg0, int arg1, int rgb) with
            // super(arg0, arg1).
            for (int i = 0; i < 2; i++) {
                final SingleVariableDeclaration varDec =
                        ASTUtilities.createSingleVariableDeclaration(node.getAST(),
                                node.getAST().resolveWellKnownType(i == 0 ? "java.lang.String" : "int"),
                                node.getAST().newSimpleName("arg" + i), null);

                constructor.parameters().add(i, varDec);
                // The argument is a clone of the parameter name, because the declaration keeps its
                // own name node.
                superInvocation.arguments().add(ASTUtilities.cloneNode(varDec.getName()));
            }

            // The super call goes in at index 0, because a constructor call must be the first
            // statement of a constructor body.
            constructor.getBody().statements().add(0, superInvocation);
        }

        // <<static>> public <node.type>[] values() and <<static>> public <node.type> valueOf(String s)
        addEnumMethods(typeDeclaration);

        // Replace class in AST
        ASTUtilities.replaceNode(node, typeDeclaration);
    }

    private void addEnumMethods(final TypeDeclaration typeDeclaration) {
        // The class type is read from the new class's name under j2eif.binding, and both static
        // methods are added after all copied members.
        final ITypeBinding typeBinding = (ITypeBinding) typeDeclaration.getName().getProperty("j2eif.binding");
        final AST ast = typeDeclaration.getAST();

        // values() returns a one-dimensional array of the class type, such as Color[] for Color.
        final ITypeBinding retType = typeBinding.createArrayType(1);

        // public static <node.type>[] values()
        {
            final MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
            methodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
            methodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));

            methodDeclaration.setReturnType2(ASTUtilities.createType(ast, retType));

            methodDeclaration.setName(ast.newSimpleName("values"));
            // The name carries both the method binding and the return type, the same property pair
            // set for valueOf below.
            methodDeclaration.getName().setProperty("j2eif.binding", new OwnMethodBinding(methodDeclaration));
            methodDeclaration.getName().setProperty("j2eif.typeBinding", retType);
            methodDeclaration.setBody(ast.newBlock());

            final ReturnStatement returnStatement = ast.newReturnStatement();
            returnStatement.setExpression(ast.newNullLiteral());

            methodDeclaration.getBody().statements().add(returnStatement);

            typeDeclaration.bodyDeclarations().add(methodDeclaration);
        }

        final ITypeBinding stringType = ast.resolveWellKnownType("java.lang.String");

        // public static <node.type> valueOf(String s)
        {
            final MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
            methodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
            methodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));

            methodDeclaration.setReturnType2(ASTUtilities.createType(ast, typeBinding));

            methodDeclaration.setName(ast.newSimpleName("valueOf"));
            // valueOf's binding is built with a second argument of true, unlike values(), and the
            // method takes one String parameter s.
            methodDeclaration.getName().setProperty("j2eif.binding", new OwnMethodBinding(methodDeclaration, true));
            methodDeclaration.getName().setProperty("j2eif.typeBinding", typeBinding);

            methodDeclaration.setBody(ast.newBlock());

            methodDeclaration.parameters().add(
                    ASTUtilities.createSingleVariableDeclaration(ast, stringType, ast.newSimpleName("s"), null));

            final ReturnStatement returnStatement = ast.newReturnStatement();
            returnStatement.setExpression(ast.newNullLiteral());

            methodDeclaration.getBody().statements().add(returnStatement);

            typeDeclaration.bodyDeclarations().add(methodDeclaration);
        }
    }
}
