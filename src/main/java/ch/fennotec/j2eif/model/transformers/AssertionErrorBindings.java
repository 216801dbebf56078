/*
 * Looks up and caches the JDT bindings of java.lang.AssertionError and its constructors, which the
 * assertion rewriting needs to build throw statements. init must run before the getters. It parses
 * AssertionError's class file, found through the project that resolves RuntimeException, and
 * records the no-argument constructor and the one-argument constructors keyed by parameter type
 * name. The state is static, so once typeBinding is set, later init calls return at once.
 */
package ch.fennotec.j2eif.model.transformers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

class AssertionErrorBindings {
    private static ITypeBinding typeBinding;
    private static IMethodBinding noArgConstructor;
    /**
     * Keyed by the qualified name of the single parameter type, such as int or java.lang.Object.
     */
    private static Map<String, IMethodBinding> oneArgConstructors = new HashMap<>();

    static void init(AST ast) {
        if (typeBinding != null) {
            return;
        } else {
            try {
                // RuntimeException is resolved only to reach the IJavaProject behind its element,
                // and AssertionError's type is found through that project.
                IJavaProject javaProject = ast.resolveWellKnownType("java.lang.RuntimeException").getJavaElement().getJavaProject();
                IType type = javaProject.findType("java.lang.AssertionError");
                // Parsing the class file with bindings enabled gives a CompilationUnit whose
                // top-level type declaration yields the AssertionError binding.
                ASTParser parser = ASTParser.newParser(AST.JLS3);
                parser.setSource(type.getClassFile());
                parser.setResolveBindings(true);
                CompilationUnit compilationUnit = (CompilationUnit)parser.createAST(null);
                for (Object o : compilationUnit.types()) {
                    if (o instanceof TypeDeclaration) {
                        TypeDeclaration typeDeclaration = (TypeDeclaration)o;
                        ITypeBinding candidate = typeDeclaration.getName().resolveTypeBinding();
                        if (candidate.getQualifiedName().equals("java.lang.AssertionError")) {
                            typeBinding = candidate;
                            break;
                        }
                    }
                }

                if (typeBinding == null) {
                    throw new RuntimeException("java.lang.AssertionError not found (1)!");
                }

                for (IMethodBinding mb : typeBinding.getDeclaredMethods()) {
                    if (mb.isConstructor()) {
                        ITypeBinding[] params = mb.getParameterTypes();
                        if (params.length == 0) {
                            noArgConstructor = mb;
                        } else if (params.length == 1) {
                            oneArgConstructors.put(params[0].getQualifiedName(), mb);
                        }
                    }
                }

                if (noArgConstructor == null) {
                    throw new RuntimeException("java.lang.AssertionError not found (2)!");
                }

            } catch (Exception ex) {
                // Every failure above, including the two explicit throws, is rewrapped with this
                // message and the original exception as cause.
                throw new RuntimeException("java.lang.AssertionError not found (3)!", ex);
            }
        }
    }

    static ITypeBinding getAssertionErrorTypeBinding() {
        return typeBinding;
    }

    /**
     * A null argument type selects the no-argument constructor. Otherwise an exact match on the
     * qualified name wins, with a fallback to the int constructor for primitives and the Object
     * constructor for other types. For example, a String message with no String key gets the
     * Object constructor, and if neither key exists the lookup throws.
     */
    static IMethodBinding getAssertionErrorConstructorBinding(ITypeBinding argType) {
        if (argType == null) {
            return noArgConstructor;
        } else {
            IMethodBinding ret = oneArgConstructors.get(argType.getQualifiedName());
            if (ret == null) {
                ret = oneArgConstructors.get(argType.isPrimitive() ? "int" : "java.lang.Object");
            }

            if (ret == null) {
                throw new RuntimeException("AssertionError constructor not found!");
            } else {
                return ret;
            }
        }
    }
}
