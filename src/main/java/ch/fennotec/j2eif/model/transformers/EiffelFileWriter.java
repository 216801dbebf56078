package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;
import ch.fennotec.j2eif.model.utilities.DllFunction;
import ch.fennotec.j2eif.model.utilities.OwnMethodBinding;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Writes the Eiffel classes. Each ASTSource holds one type declaration (ClassSeparator) of the
 * final shape the earlier passes leave. A Java type p.A gives two classes in the output directory:
 * P_A in p_a.e (constructors, instance fields and instance methods) and P_A_STATIC in
 * p_a_static.e (static fields, static methods and the static initializer). The ASTSource's source
 * is set to the text of p_a.e followed by the text of p_a_static.e.
 * <p>
 * Naming rules:
 * <ul>
 * <li>Type suffix of a type: the lower-cased Eiffel class name (int: integer_32, String:
 * java_lang_string); an array is "array_" followed by the suffix of its component type (char[]:
 * array_character_32, String[][]: array_array_java_lang_string).</li>
 * <li>Method m: method_m, named after the topmost declaration it overrides. When that declaration
 * is overloaded (another method of the name, static or not, in its class, superclasses or
 * interfaces; or an OwnMethodBinding flagged so) and has parameters, the type suffixes of its
 * erased parameter types follow, joined by "_": method_println_java_lang_string.</li>
 * <li>Constructor of p.A: make_p_a, followed by the parameter type suffixes when the class
 * declares several constructors and this one has parameters: make_java_lang_string_array_character_32.</li>
 * <li>Instance field x: attribute field_x, setter set_field_x; static field x: field_x in
 * P_A_STATIC, a once function returning a CELL.</li>
 * <li>Parameter x: a_x. A parameter that the body assigns is copied to the local l_x_&lt;type
 * suffix&gt; at the routine's start and used through it.</li>
 * <li>Local (and catch variable) x of type T: l_x_&lt;type suffix of T&gt;.</li>
 * <li>Discarded results: Eiffel does not allow a function call or a creation expression as an
 * instruction, so an expression statement whose value Java discards (a call of a non-void
 * method, an instance creation) is assigned to the local discarded_&lt;type suffix&gt; of its
 * type. No other name starts with "discarded_".</li>
 * </ul>
 * Static fields and the static initializer are once ("PROCESS") routines, as Java statics are
 * shared by all threads. Unsigned shifts go through as_natural_N / as_integer_N, which keep the
 * bits of negative values. Instructions that start with a parenthesis get a semicolon after the
 * preceding instruction, so that they are not read as arguments of it.
 * <p>
 * Try statements: Eiffel handles exceptions per routine only, so each try statement becomes a
 * routine of its own in the class being written (the static part for static methods and the
 * static initializer), called where the statement stood. It is named
 * etmp_try_&lt;lower-cased class name&gt;_N, N counting the try statements of the Java type: the
 * class name keeps apart the routines that a class inherits from its ancestors' instance parts.
 * <ul>
 * <li>Variables: every local and parameter that the statement uses is passed in. One that it
 * only reads is an argument of its own name. One that it assigns (the flags of
 * ContinueBreakReturnTransformer included) is a local of its name, set from the argument
 * a_&lt;name&gt; when the try block starts, and handed back; so is the Java method's result, which
 * the routine calls etmp_result. The catch variables are the routine's own locals.</li>
 * <li>Handing back: the routine returns a TUPLE labeled with the names of the values it hands
 * back; the call stores it in the local etmp_try_..._out and sets each variable (Result for
 * etmp_result) from it. A result carries any number of values, keeps no state in the object (so
 * recursion and threads are safe) and needs no writing into a tuple.</li>
 * <li>Control: the local etmp_state is 0 in the try block, k in catch clause k and -1 in the
 * finally block. The body runs the block of the state, then, in state -1, the finally block,
 * then sets the result tuple.</li>
 * <li>The exception: the runtime's JAVA_LANG_THROWABLE inherits EXCEPTION and raises itself; when
 * it makes a called routine fail, the rescue clause gets that failure, whose original the Java
 * exception is. So the rescue clause takes
 * (create {EXCEPTION_MANAGER_FACTORY}).exception_manager.last_exception.original. In state 0 it
 * tests it against the catch clauses in order with object tests; the first that fits gets it in
 * its variable, the state k, and a retry. Otherwise (no clause fits, or a catch block raised) the
 * rescue clause runs the finally block, unless that raised itself (state -1), and ends: the
 * exception propagates to the caller.</li>
 * <li>Limits: Eiffel exceptions that are no Java throwable (a call on Void) fit no catch clause;
 * values assigned before an exception leaves the try statement are not handed back; a return in
 * a finally block does not stop the exception; a super call of the enclosing method inside a
 * try statement is written as Precursor, which Eiffel allows only in the routine itself.</li>
 * </ul>
 */
public class EiffelFileWriter extends Transformer {

	/** The compiler running this pass: it knows the natives' replacement code and DLL exports. */
	private EiffelCompiler eiffelCompiler;
	/** The Eiffel class name of the type being written. */
	private String currentClass;
	/** Whether the static part is being written. */
	private boolean inStaticPart;
	/** java.lang.Object's binding, from the current AST. */
	private ITypeBinding objectType;
	/** Eiffel name of the routine being written. */
	private String currentFeature;
	/** Parameter names of the routine being written, and those of them its body assigns. */
	private Set<String> parameters = new HashSet<String>();
	private Set<String> assignedParameters = new HashSet<String>();
	/** Locals of the routine being written: Eiffel name to Eiffel type. */
	private Map<String, String> locals = new LinkedHashMap<String, String>();
	/** Instructions of the routine being written. */
	private StringBuilder body;
	/** Whether the last line of body is an assignment or a call. */
	private boolean lastSimple;
	/** Locals and parameters that the routine being written uses: Eiffel name to Eiffel type. */
	private Map<String, String> variables = new LinkedHashMap<String, String>();
	/** Eiffel names of the locals (and the result) that the routine being written assigns. */
	private Set<String> assignedVariables = new HashSet<String>();
	/** The name of the Java method's result in the routine being written. */
	private String resultName = "Result";
	/**
	 * The routines of the try statements and array creations of the class being written, and how
	 * many of each the Java type has so far.
	 */
	private StringBuilder extraRoutines = new StringBuilder();
	private int tryCount;
	private int arrayCount;

	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		this.eiffelCompiler = eiffelCompiler;
		File outputDirectory = eiffelCompiler.getOutputDirectory();
		outputDirectory.mkdirs();
		for (final ASTSource astSource : compilationSource.getAstList()) {
			TypeDeclaration typeDeclaration = (TypeDeclaration) astSource.getAst();
			ITypeBinding typeBinding = (ITypeBinding) typeDeclaration.getName().getProperty("j2eif.binding");
			objectType = typeDeclaration.getAST().resolveWellKnownType("java.lang.Object");
			currentClass = ASTUtilities.javaToEiffelClassName(typeBinding);
			tryCount = 0;
			arrayCount = 0;

			inStaticPart = false;
			String instanceText = writeInstanceClass(typeDeclaration, typeBinding);
			inStaticPart = true;
			String staticText = writeStaticClass(typeDeclaration, typeBinding);

			writeFile(new File(outputDirectory, astSource.getName()), instanceText);
			writeFile(new File(outputDirectory, currentClass.toLowerCase() + "_static.e"), staticText);
			astSource.setSource(instanceText + "\n" + staticText);
		}
	}

	private void writeFile(final File file, final String text) {
		try {
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(text);
			fileWriter.close();
		} catch (IOException e) {
			throw new RuntimeException("Cannot write " + file, e);
		}
	}

	//// CLASSES

	private String writeInstanceClass(final TypeDeclaration node, final ITypeBinding typeBinding) {
		boolean deferred = typeBinding.isInterface() || Modifier.isAbstract(node.getModifiers());
		StringBuilder sb = new StringBuilder();
		sb.append("-- Instance part of the Java type ").append(typeBinding.getErasure().getBinaryName()).append(".\n");
		sb.append(deferred ? "deferred class\n" : "class\n");
		sb.append("\t").append(currentClass).append("\n\n");
		writeInherit(sb, node, typeBinding);

		List<String> creators = new ArrayList<String>();
		StringBuilder features = new StringBuilder();
		for (Object o : node.bodyDeclarations()) {
			BodyDeclaration bd = (BodyDeclaration) o;
			if (bd instanceof MethodDeclaration) {
				MethodDeclaration md = (MethodDeclaration) bd;
				if (md.isConstructor()) {
					creators.add(methodName(methodBinding(md)));
					writeRoutine(features, md);
				} else if (!isStatic(md) && !overridesObjectFromInterface(md, typeBinding)) {
					writeRoutine(features, md);
				}
			} else if (bd instanceof FieldDeclaration && !isStatic((FieldDeclaration) bd, typeBinding)) {
				writeAttribute(features, (FieldDeclaration) bd);
			}
		}
		if (!deferred && !creators.isEmpty()) {
			sb.append("create\n");
			for (int i = 0; i < creators.size(); i++) {
				sb.append("\t").append(creators.get(i)).append(i < creators.size() - 1 ? ",\n" : "\n");
			}
			sb.append("\n");
		}
		sb.append("feature\n");
		sb.append(features).append(extraRoutines);
		extraRoutines.setLength(0);
		sb.append("\nend\n");
		return sb.toString();
	}

	private String writeStaticClass(final TypeDeclaration node, final ITypeBinding typeBinding) {
		StringBuilder sb = new StringBuilder();
		sb.append("-- Static part of the Java type ").append(typeBinding.getErasure().getBinaryName()).append(".\n");
		sb.append("class\n\t").append(currentClass).append("_STATIC\n\n");
		sb.append("inherit\n\tANY\n\t\tredefine\n\t\t\tdefault_create\n\t\tend\n\n");
		sb.append("feature\n\n");
		sb.append("\tdefault_create\n\t\t\t-- Run the static initializer once.\n\t\tdo\n\t\t\tstatic_initialize\n\t\tend\n\n");

		StringBuilder features = new StringBuilder();
		MethodDeclaration staticInitializer = null;
		for (Object o : node.bodyDeclarations()) {
			BodyDeclaration bd = (BodyDeclaration) o;
			if (bd instanceof MethodDeclaration) {
				MethodDeclaration md = (MethodDeclaration) bd;
				if (md.getName().getIdentifier().equals(FieldInitializationSeparator.STATIC_INITIALIZER)) {
					staticInitializer = md;
				} else if (!md.isConstructor() && isStatic(md)) {
					writeRoutine(features, md);
				}
			} else if (bd instanceof FieldDeclaration && isStatic((FieldDeclaration) bd, typeBinding)) {
				writeStaticField(features, (FieldDeclaration) bd);
			}
		}

		startRoutine("static_initialize");
		if (staticInitializer != null) {
			instructions(staticInitializer.getBody().statements(), 3);
		}
		sb.append("\tstatic_initialize\n\t\t\t-- The static initializer.\n");
		appendLocals(sb);
		sb.append("\t\tonce (\"PROCESS\")\n").append(body).append("\t\tend\n");
		sb.append(features).append(extraRoutines);
		extraRoutines.setLength(0);
		sb.append("\nend\n");
		return sb.toString();
	}

	/**
	 * The inherit clause: the superclass (JAVA_LANG_OBJECT when none), then the interfaces. A
	 * method overriding an effective method of a parent is redefined under it; under an
	 * interface, which inherits JAVA_LANG_OBJECT too, the methods of java.lang.Object that the
	 * class or a superclass overrides are undefined, so that only one version remains.
	 */
	private void writeInherit(final StringBuilder sb, final TypeDeclaration node, final ITypeBinding typeBinding) {
		if (typeBinding.getErasure().getQualifiedName().equals("java.lang.Object")) {
			return;
		}
		List<ITypeBinding> parents = new ArrayList<ITypeBinding>();
		parents.add(typeBinding.getSuperclass() != null ? typeBinding.getSuperclass() : objectType);
		for (ITypeBinding superInterface : typeBinding.getInterfaces()) {
			parents.add(superInterface);
		}

		Set<String> objectOverrides = new LinkedHashSet<String>();
		if (!typeBinding.isInterface()) {
			for (IMethodBinding objectMethod : objectType.getDeclaredMethods()) {
				if (!objectMethod.isConstructor() && !Modifier.isStatic(objectMethod.getModifiers())
						&& !Modifier.isPrivate(objectMethod.getModifiers())
						&& isOverriddenInClassChain(objectMethod, node, typeBinding)) {
					objectOverrides.add(methodName(objectMethod));
				}
			}
		}

		sb.append("inherit\n");
		for (ITypeBinding parent : parents) {
			sb.append("\t").append(ASTUtilities.javaToEiffelClassName(parent)).append("\n");
			Set<String> redefined = new LinkedHashSet<String>();
			if (!parent.isInterface()) {
				for (Object o : node.bodyDeclarations()) {
					if (o instanceof MethodDeclaration) {
						MethodDeclaration md = (MethodDeclaration) o;
						if (!md.isConstructor() && !isStatic(md) && (md.getBody() != null || Modifier.isNative(md.getModifiers()))
								&& ASTUtilities.getSuperMethod(methodBinding(md), parent, true) != null) {
							redefined.add(methodName(methodBinding(md)));
						}
					}
				}
			}
			Set<String> undefined = parent.isInterface() ? objectOverrides : new LinkedHashSet<String>();
			if (!undefined.isEmpty()) {
				sb.append("\t\tundefine\n");
				appendNameList(sb, undefined);
			}
			if (!redefined.isEmpty()) {
				sb.append("\t\tredefine\n");
				appendNameList(sb, redefined);
			}
			if (!undefined.isEmpty() || !redefined.isEmpty()) {
				sb.append("\t\tend\n");
			}
			sb.append("\n");
		}
	}

	private void appendNameList(final StringBuilder sb, final Set<String> names) {
		int i = 0;
		for (String name : names) {
			sb.append("\t\t\t").append(name).append(++i < names.size() ? ",\n" : "\n");
		}
	}

	/**
	 * Whether the class being written or one of its superclasses below java.lang.Object declares
	 * a method with the signature of the given method.
	 */
	private boolean isOverriddenInClassChain(final IMethodBinding method, final TypeDeclaration node, final ITypeBinding typeBinding) {
		for (Object o : node.bodyDeclarations()) {
			if (o instanceof MethodDeclaration && sameSignature(methodBinding((MethodDeclaration) o), method)) {
				return true;
			}
		}
		for (ITypeBinding cur = typeBinding.getSuperclass(); cur != null && cur.getSuperclass() != null; cur = cur.getSuperclass()) {
			for (IMethodBinding declared : cur.getDeclaredMethods()) {
				if (sameSignature(declared, method)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An interface does not redeclare the methods of java.lang.Object: it inherits them from
	 * JAVA_LANG_OBJECT already.
	 */
	private boolean overridesObjectFromInterface(final MethodDeclaration md, final ITypeBinding typeBinding) {
		return typeBinding.isInterface() && ASTUtilities.getSuperMethod(methodBinding(md), objectType, true) != null;
	}

	//// FEATURES

	private void writeAttribute(final StringBuilder sb, final FieldDeclaration node) {
		SimpleName name = ((VariableDeclarationFragment) node.fragments().get(0)).getName();
		String fieldName = "field_" + name.getIdentifier();
		String type = typeName(variableType(name));
		sb.append("\n\t").append(fieldName).append(": ").append(type).append("\n\n");
		sb.append("\tset_").append(fieldName).append(" (a_value: ").append(type).append(")\n");
		sb.append("\t\t\t-- Set ").append(fieldName).append(" from another object.\n");
		sb.append("\t\tdo\n\t\t\t").append(fieldName).append(" := a_value\n\t\tend\n");
	}

	private void writeStaticField(final StringBuilder sb, final FieldDeclaration node) {
		SimpleName name = ((VariableDeclarationFragment) node.fragments().get(0)).getName();
		ITypeBinding type = variableType(name);
		sb.append("\n\tfield_").append(name.getIdentifier()).append(": CELL [").append(typeName(type)).append("]\n");
		sb.append("\t\tonce (\"PROCESS\")\n\t\t\tcreate Result.put (").append(defaultValue(type)).append(")\n\t\tend\n");
	}

	private void writeRoutine(final StringBuilder sb, final MethodDeclaration node) {
		IMethodBinding binding = methodBinding(node);
		startRoutine(methodName(binding));
		for (Object o : node.parameters()) {
			parameters.add(((SingleVariableDeclaration) o).getName().getIdentifier());
		}

		sb.append("\n\t").append(currentFeature);
		if (!node.parameters().isEmpty()) {
			sb.append(" (");
			for (int i = 0; i < node.parameters().size(); i++) {
				SimpleName name = ((SingleVariableDeclaration) node.parameters().get(i)).getName();
				sb.append(i > 0 ? "; " : "").append("a_").append(name.getIdentifier()).append(": ").append(typeName(variableType(name)));
			}
			sb.append(")");
		}
		ITypeBinding returnType = binding.getReturnType();
		if (!node.isConstructor() && returnType != null && !returnType.getName().equals("void")) {
			sb.append(": ").append(typeName(returnType));
		}
		sb.append("\n");

		if (Modifier.isNative(node.getModifiers())) {
			writeNativeBody(sb, node, binding);
			return;
		}
		if (node.getBody() == null) {
			sb.append("\t\tdeferred\n\t\tend\n");
			return;
		}

		node.getBody().accept(new ASTVisitor() {
			@Override
			public boolean visit(final Assignment assignment) {
				Expression left = assignment.getLeftHandSide();
				if (left instanceof SimpleName && parameters.contains(((SimpleName) left).getIdentifier()) && !isField((SimpleName) left)) {
					assignedParameters.add(((SimpleName) left).getIdentifier());
				}
				return true;
			}
		});
		for (Object o : node.parameters()) {
			SimpleName name = ((SingleVariableDeclaration) o).getName();
			if (assignedParameters.contains(name.getIdentifier())) {
				instruction(3, variable(name) + " := a_" + name.getIdentifier());
			}
		}
		instructions(node.getBody().statements(), 3);
		appendLocals(sb);
		sb.append("\t\tdo\n").append(body).append("\t\tend\n");
	}

	/**
	 * The body of a native method, after its header: the replacement code of its JNI name when
	 * there is one, indented under the header; else, when a library DLL exports its JNI function, a
	 * call of the external routine named after that function (lower case) that follows it: it
	 * calls the export in its DLL by its decorated name (stdcall, as JNICALL is on 32-bit
	 * Windows; the JNI types from jni.h), passing the JNI environment pointer of the Eiffel JRE
	 * ({JAVA_LANG_OBJECT}.jni_env), the object (Current; for a static method the static part,
	 * which stands for the class) and the arguments; else a body raising
	 * java.lang.UnsatisfiedLinkError with the JNI name as message.
	 */
	private void writeNativeBody(final StringBuilder sb, final MethodDeclaration node, final IMethodBinding binding) {
		String replacement = eiffelCompiler.getReplacementCode(binding);
		DllFunction function = eiffelCompiler.getDllFunction(binding);
		if (replacement != null) {
			for (String line : replacement.split("\\r?\\n")) {
				sb.append(line.trim().isEmpty() ? "" : "\t\t" + line).append("\n");
			}
		} else if (function == null) {
			sb.append("\t\tdo\n\t\t\t(create {JAVA_LANG_UNSATISFIEDLINKERROR}.make_java_lang_unsatisfiedlinkerror_java_lang_string (create {JAVA_LANG_STRING}.make_java_lang_string_array_character_32 (create {JAVA_ARRAY [CHARACTER_32]}.make_from_string (\"");
			sb.append(eiffelCompiler.createJniName(binding)).append("\")))).raise\n\t\tend\n");
		} else {
			String external = function.getPlainName().toLowerCase();
			StringBuilder arguments = new StringBuilder();
			StringBuilder declarations = new StringBuilder();
			StringBuilder signature = new StringBuilder(isStatic(node) ? "JNIEnv *, jclass" : "JNIEnv *, jobject");
			for (Object o : node.parameters()) {
				SimpleName name = ((SingleVariableDeclaration) o).getName();
				arguments.append(", a_").append(name.getIdentifier());
				declarations.append("; a_").append(name.getIdentifier()).append(": ").append(typeName(variableType(name)));
				signature.append(", ").append(jniType(variableType(name)));
			}
			signature.append(")");
			String call = external + " ({JAVA_LANG_OBJECT}.jni_env, Current" + arguments + ")";
			ITypeBinding returnType = binding.getReturnType();
			boolean hasResult = !returnType.getName().equals("void");
			sb.append("\t\tdo\n\t\t\t").append(hasResult ? "Result := " + call : call).append("\n\t\tend\n");
			sb.append("\n\t").append(external).append(" (env: POINTER; obj: ANY").append(declarations).append(")");
			if (hasResult) {
				sb.append(": ").append(typeName(returnType));
				signature.append(": ").append(jniType(returnType));
			}
			sb.append("\n\t\texternal\n\t\t\t\"dllwin ").append(function.getDllName()).append(" signature (").append(signature).append(" use <jni.h>\"\n");
			sb.append("\t\talias\n\t\t\t\"").append(function.getDecoratedName()).append("\"\n\t\tend\n");
		}
	}

	private String jniType(final ITypeBinding type) {
		return type.isPrimitive() ? "j" + type.getName() : "jobject";
	}

	/**
	 * Clears the per-routine state.
	 */
	private void startRoutine(final String name) {
		currentFeature = name;
		parameters.clear();
		assignedParameters.clear();
		locals.clear();
		body = new StringBuilder();
		lastSimple = false;
		variables.clear();
		assignedVariables.clear();
	}

	private void appendLocals(final StringBuilder sb) {
		if (!locals.isEmpty()) {
			sb.append("\t\tlocal\n");
			for (Map.Entry<String, String> local : locals.entrySet()) {
				sb.append("\t\t\t").append(local.getKey()).append(": ").append(local.getValue()).append("\n");
			}
		}
	}

	//// INSTRUCTIONS

	private void instructions(final List<?> statements, final int indent) {
		for (Object o : statements) {
			instruction((Statement) o, indent);
		}
	}

	private void instruction(final Statement node, final int indent) {
		if (node instanceof Block) {
			instructions(((Block) node).statements(), indent);
		} else if (node instanceof ExpressionStatement) {
			expressionStatement(((ExpressionStatement) node).getExpression(), indent);
		} else if (node instanceof VariableDeclarationStatement) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment) ((VariableDeclarationStatement) node).fragments().get(0);
			String local = variable(fragment.getName());
			if (fragment.getInitializer() != null) {
				assignedVariables.add(local);
				instruction(indent, local + " := " + expression(fragment.getInitializer()));
			}
		} else if (node instanceof IfStatement) {
			IfStatement ifStatement = (IfStatement) node;
			keyword(indent, "if " + expression(ifStatement.getExpression()) + " then");
			instruction(ifStatement.getThenStatement(), indent + 1);
			Statement elseStatement = ifStatement.getElseStatement();
			while (elseStatement != null) {
				if (elseStatement instanceof Block && ((Block) elseStatement).statements().size() == 1
						&& ((Block) elseStatement).statements().get(0) instanceof IfStatement) {
					elseStatement = (Statement) ((Block) elseStatement).statements().get(0);
				}
				if (elseStatement instanceof IfStatement) {
					IfStatement elseIf = (IfStatement) elseStatement;
					keyword(indent, "elseif " + expression(elseIf.getExpression()) + " then");
					instruction(elseIf.getThenStatement(), indent + 1);
					elseStatement = elseIf.getElseStatement();
				} else {
					keyword(indent, "else");
					instruction(elseStatement, indent + 1);
					elseStatement = null;
				}
			}
			keyword(indent, "end");
		} else if (node instanceof ForStatement) {
			ForStatement forStatement = (ForStatement) node;
			List<?> statements = ((Block) forStatement.getBody()).statements();
			int first = 0;
			keyword(indent, "from");
			if (ASTUtilities.hasLoopInitializersBlock(forStatement)) {
				instruction((Statement) statements.get(0), indent + 1);
				first = 1;
			}
			keyword(indent, "until");
			keyword(indent + 1, forStatement.getExpression() == null ? "False" : "not (" + expression(forStatement.getExpression()) + ")");
			keyword(indent, "loop");
			instructions(statements.subList(first, statements.size()), indent + 1);
			keyword(indent, "end");
		} else if (node instanceof ReturnStatement) {
			Expression expression = ((ReturnStatement) node).getExpression();
			if (expression != null) {
				instruction(indent, resultName + " := " + expression(expression));
				assignedVariables.add(resultName);
			}
		} else if (node instanceof ThrowStatement) {
			instruction(indent, target(((ThrowStatement) node).getExpression()) + ".raise");
		} else if (node instanceof SuperConstructorInvocation) {
			SuperConstructorInvocation invocation = (SuperConstructorInvocation) node;
			instruction(indent, methodName((IMethodBinding) invocation.getProperty("j2eif.methodBinding")) + arguments(invocation.arguments()));
		} else if (node instanceof ConstructorInvocation) {
			ConstructorInvocation invocation = (ConstructorInvocation) node;
			instruction(indent, methodName((IMethodBinding) invocation.getProperty("j2eif.methodBinding")) + arguments(invocation.arguments()));
		} else if (node instanceof TryStatement) {
			tryStatement((TryStatement) node, indent);
		} else if (!(node instanceof EmptyStatement)) {
			throw new RuntimeException("Unexpected statement in " + currentClass + "." + currentFeature + ": " + node);
		}
	}

	/**
	 * A try statement: writes its routine into extraRoutines (see the class comment) and calls it.
	 */
	private void tryStatement(final TryStatement node, final int indent) {
		String name = "etmp_try_" + currentClass.toLowerCase() + "_" + (++tryCount);
		Map<String, String> outerLocals = locals;
		Map<String, String> outerVariables = variables;
		Set<String> outerAssigned = assignedVariables;
		StringBuilder outerBody = body;
		boolean outerLastSimple = lastSimple;
		String outerResult = resultName;
		locals = new LinkedHashMap<String, String>();
		variables = new LinkedHashMap<String, String>();
		assignedVariables = new HashSet<String>();
		resultName = "etmp_result";

		// The blocks, written first: they tell which variables the routine takes and hands back.
		List<?> catchClauses = node.catchClauses();
		List<String> catchVariables = new ArrayList<String>();
		List<String> catchTypes = new ArrayList<String>();
		for (Object o : catchClauses) {
			SingleVariableDeclaration exception = ((CatchClause) o).getException();
			catchVariables.add(variable(exception.getName()));
			catchTypes.add(typeName(exception.getType()));
		}
		int blockIndent = catchClauses.isEmpty() ? 3 : 4;
		String tryText = block(node.getBody(), blockIndent);
		List<String> catchTexts = new ArrayList<String>();
		for (Object o : catchClauses) {
			catchTexts.add(block(((CatchClause) o).getBody(), 4));
		}
		String finallyText = node.getFinally() == null ? null : block(node.getFinally(), 3);

		// Read variables are arguments of their own name; assigned ones are locals, copied from
		// the argument a_<name> and handed back in the result tuple; so is the Java result.
		List<String> passed = new ArrayList<String>();
		List<String> handedBack = new ArrayList<String>();
		StringBuilder arguments = new StringBuilder();
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			String variableName = variable.getKey();
			if (catchVariables.contains(variableName)) {
				continue;
			}
			passed.add(variableName);
			boolean assigned = assignedVariables.contains(variableName);
			if (assigned) {
				handedBack.add(variableName);
			} else {
				locals.remove(variableName);
			}
			arguments.append(arguments.length() > 0 ? "; " : "").append(assigned ? "a_" : "").append(variableName)
					.append(": ").append(variable.getValue());
		}
		boolean resultAssigned = assignedVariables.contains(resultName);
		if (resultAssigned) {
			MethodDeclaration method = (MethodDeclaration) ASTUtilities.getAncestor(node, MethodDeclaration.class);
			String resultType = typeName(methodBinding(method).getReturnType());
			variables.put(resultName, resultType);
			locals.put(resultName, resultType);
			handedBack.add(resultName);
			arguments.append(arguments.length() > 0 ? "; " : "").append("a_").append(resultName).append(": ").append(resultType);
		}
		locals.put("etmp_state", "INTEGER_32");
		if (!catchClauses.isEmpty()) {
			locals.put("etmp_exception", "EXCEPTION");
		}
		StringBuilder tupleType = new StringBuilder();
		StringBuilder tuple = new StringBuilder();
		for (String variableName : handedBack) {
			tupleType.append(tupleType.length() > 0 ? "; " : "").append(variableName).append(": ").append(variables.get(variableName));
			tuple.append(tuple.length() > 0 ? ", " : "").append(variableName);
		}

		// The body: the try block in state 0, catch clause k in state k, then the finally block.
		body = new StringBuilder();
		lastSimple = false;
		if (!catchClauses.isEmpty()) {
			keyword(3, "if etmp_state = 0 then");
		}
		for (String variableName : handedBack) {
			instruction(blockIndent, variableName + " := a_" + variableName);
		}
		appendInstructions(tryText);
		for (int k = 1; k <= catchTexts.size(); k++) {
			keyword(3, "elseif etmp_state = " + k + " then");
			appendInstructions(catchTexts.get(k - 1));
		}
		if (!catchClauses.isEmpty()) {
			keyword(3, "end");
		}
		if (finallyText != null) {
			instruction(3, "etmp_state := -1");
			appendInstructions(finallyText);
		}
		if (!handedBack.isEmpty()) {
			instruction(3, "Result := [" + tuple + "]");
		}
		String doText = body.toString();

		// The rescue clause: out of the try block, retry into the first catch clause that fits;
		// else run the finally block unless it raised itself, and let the exception propagate.
		body = new StringBuilder();
		lastSimple = false;
		if (!catchClauses.isEmpty()) {
			keyword(3, "if etmp_state = 0 then");
			instruction(4, "etmp_exception := (create {EXCEPTION_MANAGER_FACTORY}).exception_manager.last_exception.original");
			for (int k = 1; k <= catchClauses.size(); k++) {
				keyword(4, (k == 1 ? "if" : "elseif") + " attached {" + catchTypes.get(k - 1) + "} etmp_exception as etmp_caught_" + k + " then");
				instruction(5, catchVariables.get(k - 1) + " := etmp_caught_" + k);
				instruction(5, "etmp_state := " + k);
				instruction(5, "retry");
			}
			keyword(4, "end");
			keyword(3, "end");
		}
		if (finallyText != null) {
			keyword(3, "if etmp_state >= 0 then");
			appendInstructions(finallyText.replaceAll("(?m)^", "\t"));
			keyword(3, "end");
		}

		StringBuilder routine = new StringBuilder();
		routine.append("\n\t").append(name);
		if (arguments.length() > 0) {
			routine.append(" (").append(arguments).append(")");
		}
		if (!handedBack.isEmpty()) {
			routine.append(": TUPLE [").append(tupleType).append("]");
		}
		routine.append("\n\t\t\t-- A try statement of ").append(currentFeature).append(".\n");
		appendLocals(routine);
		routine.append("\t\tdo\n").append(doText).append("\t\trescue\n").append(body).append("\t\tend\n");
		extraRoutines.append(routine);

		// The call, in the enclosing routine.
		Map<String, String> innerVariables = variables;
		locals = outerLocals;
		variables = outerVariables;
		assignedVariables = outerAssigned;
		body = outerBody;
		lastSimple = outerLastSimple;
		resultName = outerResult;
		List<String> callArguments = new ArrayList<String>();
		for (String variableName : passed) {
			callArguments.add(variableName);
			variables.put(variableName, innerVariables.get(variableName));
			if (variableName.startsWith("l_")) {
				locals.put(variableName, innerVariables.get(variableName));
			}
		}
		if (resultAssigned) {
			callArguments.add(resultName);
		}
		String call = name + (callArguments.isEmpty() ? "" : " (" + String.join(", ", callArguments) + ")");
		if (handedBack.isEmpty()) {
			instruction(indent, call);
			return;
		}
		locals.put(name + "_out", "TUPLE [" + tupleType + "]");
		instruction(indent, name + "_out := " + call);
		for (String variableName : handedBack) {
			String target = variableName.equals("etmp_result") ? resultName : variableName;
			assignedVariables.add(target);
			instruction(indent, target + " := " + name + "_out." + variableName);
		}
	}

	/**
	 * The instructions of a block, written apart from the routine's body.
	 */
	private String block(final Block node, final int indent) {
		StringBuilder outerBody = body;
		body = new StringBuilder();
		lastSimple = false;
		instruction(node, indent);
		String text = body.toString();
		body = outerBody;
		return text;
	}

	/**
	 * Appends instructions written apart (see instruction for the semicolon).
	 */
	private void appendInstructions(final String text) {
		if (text.trim().startsWith("(") && lastSimple) {
			body.insert(body.length() - 1, ';');
		}
		if (!text.isEmpty()) {
			body.append(text);
			lastSimple = true;
		}
	}

	/**
	 * Assignments and calls. A value that Java discards is assigned to a discarded_ local.
	 */
	private void expressionStatement(final Expression expression, final int indent) {
		if (expression instanceof Assignment) {
			assignment((Assignment) expression, indent);
			return;
		}
		if (expression instanceof PostfixExpression) {
			// The index update of EnhancedForLoopTransformer, which runs after MiscellaneousTransformer.
			String operand = expression(((PostfixExpression) expression).getOperand());
			assignedVariables.add(operand);
			instruction(indent, operand + " := " + operand
					+ (((PostfixExpression) expression).getOperator() == PostfixExpression.Operator.INCREMENT ? " + 1" : " - 1"));
			return;
		}
		ITypeBinding type = (ITypeBinding) expression.getProperty("j2eif.typeBinding");
		if (expression instanceof MethodInvocation || expression instanceof SuperMethodInvocation) {
			IMethodBinding binding = (IMethodBinding) expression.getProperty("j2eif.methodBinding");
			type = binding.getMethodDeclaration().getReturnType();
		}
		if (type == null || type.getName().equals("void")) {
			instruction(indent, expression(expression));
		} else {
			String local = "discarded_" + typeSuffix(type);
			locals.put(local, typeName(type));
			instruction(indent, local + " := " + expression(expression));
		}
	}

	private void assignment(final Assignment node, final int indent) {
		Expression left = node.getLeftHandSide();
		String value = expression(node.getRightHandSide());
		if (left instanceof ParenthesizedExpression) {
			left = ((ParenthesizedExpression) left).getExpression();
		}
		if (left instanceof ArrayAccess) {
			ArrayAccess access = (ArrayAccess) left;
			instruction(indent, target(access.getArray()) + ".put (" + value + ", " + expression(access.getIndex()) + ")");
			return;
		}
		Expression qualifier = null;
		SimpleName name;
		if (left instanceof SimpleName) {
			name = (SimpleName) left;
		} else if (left instanceof QualifiedName) {
			qualifier = ((QualifiedName) left).getQualifier();
			name = ((QualifiedName) left).getName();
		} else if (left instanceof FieldAccess) {
			qualifier = ((FieldAccess) left).getExpression();
			name = ((FieldAccess) left).getName();
		} else if (left instanceof SuperFieldAccess) {
			name = ((SuperFieldAccess) left).getName();
		} else {
			throw new RuntimeException("Unexpected assignment target: " + left);
		}
		if (qualifier instanceof ThisExpression) {
			qualifier = null;
		}
		IVariableBinding binding = variableBinding(name);
		if (binding != null && binding.isField() && isStatic(binding)) {
			instruction(indent, staticField(binding) + ".put (" + value + ")");
		} else if (binding != null && binding.isField() && qualifier != null) {
			instruction(indent, target(qualifier) + ".set_field_" + name.getIdentifier() + " (" + value + ")");
		} else if (binding != null && binding.isField()) {
			instruction(indent, "field_" + name.getIdentifier() + " := " + value);
		} else {
			String variable = variable(name);
			assignedVariables.add(variable);
			instruction(indent, variable + " := " + value);
		}
	}

	/**
	 * Appends an assignment or call.
	 */
	private void instruction(final int indent, final String text) {
		if (text.startsWith("(") && lastSimple) {
			body.insert(body.length() - 1, ';');
		}
		appendLine(indent, text);
		lastSimple = true;
	}

	/**
	 * Appends a line of a compound instruction.
	 */
	private void keyword(final int indent, final String text) {
		appendLine(indent, text);
		lastSimple = false;
	}

	private void appendLine(final int indent, final String text) {
		for (int i = 0; i < indent; i++) {
			body.append('\t');
		}
		body.append(text).append('\n');
	}

	//// EXPRESSIONS

	private String expression(final Expression node) {
		if (node instanceof Name) {
			return name((Name) node);
		} else if (node instanceof ThisExpression) {
			return "Current";
		} else if (node instanceof NullLiteral) {
			return "Void";
		} else if (node instanceof BooleanLiteral) {
			return ((BooleanLiteral) node).booleanValue() ? "True" : "False";
		} else if (node instanceof NumberLiteral) {
			return numberLiteral((NumberLiteral) node, false);
		} else if (node instanceof CharacterLiteral) {
			return "{CHARACTER_32} '" + escape(((CharacterLiteral) node).charValue(), '\'') + "'";
		} else if (node instanceof StringLiteral) {
			return stringLiteral((StringLiteral) node);
		} else if (node instanceof ParenthesizedExpression) {
			Expression inner = ((ParenthesizedExpression) node).getExpression();
			// Infix expressions and object tests are in parentheses already.
			if (inner instanceof InfixExpression || inner instanceof InstanceofExpression) {
				return expression(inner);
			}
			return "(" + expression(inner) + ")";
		} else if (node instanceof InfixExpression) {
			return infix((InfixExpression) node);
		} else if (node instanceof PrefixExpression) {
			return prefix((PrefixExpression) node);
		} else if (node instanceof CastExpression) {
			return cast((CastExpression) node);
		} else if (node instanceof InstanceofExpression) {
			InstanceofExpression instanceOf = (InstanceofExpression) node;
			return "(attached {" + typeName(instanceOf.getRightOperand()) + "} " + expression(instanceOf.getLeftOperand()) + ")";
		} else if (node instanceof MethodInvocation) {
			return methodInvocation((MethodInvocation) node);
		} else if (node instanceof SuperMethodInvocation) {
			SuperMethodInvocation invocation = (SuperMethodInvocation) node;
			String name = methodName((IMethodBinding) invocation.getProperty("j2eif.methodBinding"));
			if (name.equals(currentFeature)) {
				ITypeBinding declaring = ((IMethodBinding) invocation.getProperty("j2eif.methodBinding")).getDeclaringClass();
				ITypeBinding type = (ITypeBinding) ((TypeDeclaration) ASTUtilities.getAncestor(node, TypeDeclaration.class)).getName().getProperty("j2eif.binding");
				ITypeBinding parent = type.getSuperclass() != null ? type.getSuperclass() : declaring;
				return "Precursor {" + ASTUtilities.javaToEiffelClassName(parent) + "}" + arguments(invocation.arguments());
			}
			return name + arguments(invocation.arguments());
		} else if (node instanceof FieldAccess) {
			FieldAccess access = (FieldAccess) node;
			return field(access.getExpression() instanceof ThisExpression ? null : access.getExpression(), access.getName());
		} else if (node instanceof SuperFieldAccess) {
			return field(null, ((SuperFieldAccess) node).getName());
		} else if (node instanceof ClassInstanceCreation) {
			ClassInstanceCreation creation = (ClassInstanceCreation) node;
			IMethodBinding binding = (IMethodBinding) creation.getProperty("j2eif.methodBinding");
			ITypeBinding type = (ITypeBinding) creation.getProperty("j2eif.typeBinding");
			return "create {" + typeName(type != null ? type : binding.getDeclaringClass()) + "}." + methodName(binding) + arguments(creation.arguments());
		} else if (node instanceof ArrayCreation) {
			ArrayCreation creation = (ArrayCreation) node;
			if (creation.getInitializer() != null) {
				return expression(creation.getInitializer());
			} else if (creation.dimensions().size() > 1) {
				return arrayCreation(creation);
			}
			return "create {" + typeName((ITypeBinding) creation.getProperty("j2eif.typeBinding")) + "}.make (" + expression((Expression) creation.dimensions().get(0)) + ")";
		} else if (node instanceof ArrayInitializer) {
			ITypeBinding type = arrayInitializerType((ArrayInitializer) node);
			StringBuilder sb = new StringBuilder();
			sb.append("create {").append(typeName(type)).append("}.make_from_array ({ARRAY [").append(typeName(type.getComponentType())).append("]} <<");
			List<?> elements = ((ArrayInitializer) node).expressions();
			for (int i = 0; i < elements.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(expression((Expression) elements.get(i)));
			}
			return sb.append(">>)").toString();
		} else if (node instanceof ArrayAccess) {
			ArrayAccess access = (ArrayAccess) node;
			return target(access.getArray()) + ".item (" + expression(access.getIndex()) + ")";
		}
		throw new RuntimeException("Unexpected expression in " + currentClass + "." + currentFeature + ": " + node);
	}

	/**
	 * new T[a][b]...: Eiffel has no expression that creates the arrays of every dimension given, so
	 * the routine etmp_array_&lt;lower-cased class name&gt;_N of the class being written takes the
	 * dimensions, creates each level in a loop and returns the outer array; it is called where the
	 * creation stood.
	 */
	private String arrayCreation(final ArrayCreation creation) {
		String name = "etmp_array_" + currentClass.toLowerCase() + "_" + (++arrayCount);
		int count = creation.dimensions().size();
		ITypeBinding type = (ITypeBinding) creation.getProperty("j2eif.typeBinding");
		StringBuilder routine = new StringBuilder("\n\t").append(name).append(" (");
		StringBuilder declarations = new StringBuilder("\t\tlocal\n");
		StringBuilder loops = new StringBuilder("\t\tdo\n\t\t\tcreate Result.make (a_dimension_1)\n");
		String ends = "";
		String indent = "\t\t\t";
		String outer = "Result";
		ITypeBinding element = type.getComponentType();
		for (int k = 1; k <= count; k++) {
			routine.append(k > 1 ? "; " : "").append("a_dimension_").append(k).append(": INTEGER_32");
		}
		// one loop a level above the last one given, putting the arrays of the next level
		for (int k = 1; k < count; k++) {
			String index = "l_index_" + k;
			declarations.append("\t\t\t").append(index).append(": INTEGER_32\n");
			loops.append(indent).append("from\n").append(indent).append("\t").append(index).append(" := 0\n").append(indent).append("until\n")
					.append(indent).append("\t").append(index).append(" >= a_dimension_").append(k).append("\n").append(indent).append("loop\n");
			String inner = "create {" + typeName(element) + "}.make (a_dimension_" + (k + 1) + ")";
			if (k < count - 1) {
				declarations.append("\t\t\tl_array_").append(k + 1).append(": ").append(typeName(element)).append("\n");
				loops.append(indent).append("\tl_array_").append(k + 1).append(" := ").append(inner).append("\n");
				inner = "l_array_" + (k + 1);
			}
			loops.append(indent).append("\t").append(outer).append(".put (").append(inner).append(", ").append(index).append(")\n");
			ends = indent + "\t" + index + " := " + index + " + 1\n" + indent + "end\n" + ends;
			outer = inner;
			element = element.getComponentType();
			indent += "\t";
		}
		routine.append("): ").append(typeName(type)).append("\n\t\t\t-- An array creation of ").append(currentFeature).append(".\n");
		extraRoutines.append(routine).append(declarations).append(loops).append(ends).append("\t\tend\n");
		return name + arguments(creation.dimensions());
	}

	/**
	 * An expression usable as the target of a call: a call chain as it is, anything else in
	 * parentheses.
	 */
	private String target(final Expression node) {
		String text = expression(node);
		if (node instanceof Name || node instanceof ThisExpression || node instanceof MethodInvocation
				|| node instanceof FieldAccess || node instanceof SuperFieldAccess || node instanceof ArrayAccess
				|| node instanceof ParenthesizedExpression) {
			return text;
		}
		return "(" + text + ")";
	}

	private String arguments(final List<?> arguments) {
		if (arguments.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" (");
		for (int i = 0; i < arguments.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(expression((Expression) arguments.get(i)));
		}
		return sb.append(")").toString();
	}

	private String methodInvocation(final MethodInvocation node) {
		IMethodBinding binding = (IMethodBinding) node.getProperty("j2eif.methodBinding");
		String call = methodName(binding) + arguments(node.arguments());
		if (Modifier.isStatic(binding.getModifiers())) {
			return staticTarget(binding.getDeclaringClass()) + call;
		} else if (node.getExpression() == null || node.getExpression() instanceof ThisExpression) {
			return call;
		}
		return target(node.getExpression()) + "." + call;
	}

	/**
	 * The prefix reaching a static feature of a class: nothing inside the same static part.
	 */
	private String staticTarget(final ITypeBinding declaringClass) {
		String className = ASTUtilities.javaToEiffelClassName(declaringClass);
		if (inStaticPart && className.equals(currentClass)) {
			return "";
		}
		return "(create {" + className + "_STATIC})."; 
	}

	private String staticField(final IVariableBinding binding) {
		return staticTarget(binding.getDeclaringClass()) + "field_" + binding.getName();
	}

	private String name(final Name node) {
		if (node instanceof QualifiedName) {
			QualifiedName qualifiedName = (QualifiedName) node;
			return field(qualifiedName.getQualifier(), qualifiedName.getName());
		}
		IVariableBinding binding = variableBinding((SimpleName) node);
		if (binding != null && binding.isField()) {
			return field(null, (SimpleName) node);
		}
		return variable((SimpleName) node);
	}

	/**
	 * Reading a field, through a qualifier or not.
	 */
	private String field(final Expression qualifier, final SimpleName name) {
		IVariableBinding binding = variableBinding(name);
		if (binding == null) {
			// A name that a pass made in Eiffel form already, like field_length.
			return (qualifier != null ? target(qualifier) + "." : "") + name.getIdentifier();
		} else if (isStatic(binding)) {
			return staticField(binding) + ".item";
		} else if (qualifier == null) {
			return "field_" + name.getIdentifier();
		}
		return target(qualifier) + ".field_" + name.getIdentifier();
	}

	/**
	 * A local or parameter; locals are declared as they are met.
	 */
	private String variable(final SimpleName node) {
		String identifier = node.getIdentifier();
		if (parameters.contains(identifier) && !assignedParameters.contains(identifier)) {
			variables.put("a_" + identifier, typeName(variableType(node)));
			return "a_" + identifier;
		}
		ITypeBinding type = variableType(node);
		String local = "l_" + identifier + "_" + typeSuffix(type);
		locals.put(local, typeName(type));
		variables.put(local, typeName(type));
		return local;
	}

	private String infix(final InfixExpression node) {
		String result = expression(node.getLeftOperand());
		ITypeBinding leftType = (ITypeBinding) node.getLeftOperand().getProperty("j2eif.typeBinding");
		String operandType = leftType == null ? "" : leftType.getName();
		boolean isBoolean = operandType.equals("boolean");
		boolean isReal = operandType.equals("float") || operandType.equals("double");
		List<Expression> operands = new ArrayList<Expression>();
		operands.add(node.getRightOperand());
		for (Object o : node.extendedOperands()) {
			operands.add((Expression) o);
		}
		InfixExpression.Operator operator = node.getOperator();
		for (Expression operand : operands) {
			String right = expression(operand);
			if (operator == InfixExpression.Operator.EQUALS) {
				result = "(" + result + " = " + right + ")";
			} else if (operator == InfixExpression.Operator.NOT_EQUALS) {
				result = "(" + result + " /= " + right + ")";
			} else if (operator == InfixExpression.Operator.CONDITIONAL_AND) {
				result = "(" + result + " and then " + right + ")";
			} else if (operator == InfixExpression.Operator.CONDITIONAL_OR) {
				result = "(" + result + " or else " + right + ")";
			} else if (operator == InfixExpression.Operator.AND) {
				result = isBoolean ? "(" + result + " and " + right + ")" : parenthesize(result) + ".bit_and (" + right + ")";
			} else if (operator == InfixExpression.Operator.OR) {
				result = isBoolean ? "(" + result + " or " + right + ")" : parenthesize(result) + ".bit_or (" + right + ")";
			} else if (operator == InfixExpression.Operator.XOR) {
				result = isBoolean ? "(" + result + " xor " + right + ")" : parenthesize(result) + ".bit_xor (" + right + ")";
			} else if (operator == InfixExpression.Operator.LEFT_SHIFT) {
				result = parenthesize(result) + ".bit_shift_left (" + right + ")";
			} else if (operator == InfixExpression.Operator.RIGHT_SHIFT_SIGNED) {
				result = parenthesize(result) + ".bit_shift_right (" + right + ")";
			} else if (operator == InfixExpression.Operator.RIGHT_SHIFT_UNSIGNED) {
				String bits = operandType.equals("long") ? "64" : "32";
				result = parenthesize(result) + ".as_natural_" + bits + ".bit_shift_right (" + right + ").as_integer_" + bits;
			} else if (operator == InfixExpression.Operator.DIVIDE) {
				result = "(" + result + (isReal ? " / " : " // ") + right + ")";
			} else if (operator == InfixExpression.Operator.REMAINDER) {
				if (isReal) {
					// a - b * (a / b truncated)
					String conversion = operandType.equals("float") ? ".to_real" : ".to_double";
					result = "(" + result + " - " + right + " * (" + result + " / " + right + ").truncated_to_integer_64" + conversion + ")";
				} else {
					result = "(" + result + " \\\\ " + right + ")";
				}
			} else {
				result = "(" + result + " " + operator + " " + right + ")";
			}
		}
		return result;
	}

	private String parenthesize(final String text) {
		return text.startsWith("(") && text.endsWith(")") ? text : "(" + text + ")";
	}

	private String prefix(final PrefixExpression node) {
		PrefixExpression.Operator operator = node.getOperator();
		if (operator == PrefixExpression.Operator.MINUS && node.getOperand() instanceof NumberLiteral) {
			return numberLiteral((NumberLiteral) node.getOperand(), true);
		} else if (operator == PrefixExpression.Operator.MINUS) {
			return "(-" + target(node.getOperand()) + ")";
		} else if (operator == PrefixExpression.Operator.PLUS) {
			return expression(node.getOperand());
		} else if (operator == PrefixExpression.Operator.NOT) {
			return "(not " + target(node.getOperand()) + ")";
		} else if (operator == PrefixExpression.Operator.COMPLEMENT) {
			return target(node.getOperand()) + ".bit_not";
		}
		throw new RuntimeException("Unexpected prefix operator: " + node);
	}

	/**
	 * Primitive conversions through the conversion features; reference casts through JAVA_CAST
	 * unless they widen.
	 */
	private String cast(final CastExpression node) {
		ITypeBinding to = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		ITypeBinding from = (ITypeBinding) node.getExpression().getProperty("j2eif.typeBinding");
		if (!to.isPrimitive()) {
			if (from == null || from.isNullType() || from.getErasure().isSubTypeCompatible(to.getErasure())
					|| to.getErasure().getQualifiedName().equals("java.lang.Object")) {
				return expression(node.getExpression());
			}
			return "(create {JAVA_CAST [" + typeName(to) + "]}).cast (" + expression(node.getExpression()) + ")";
		}
		String toName = to.getName();
		String fromName = from.getName();
		String text = target(node.getExpression());
		if (toName.equals(fromName) || toName.equals("boolean")) {
			return expression(node.getExpression());
		}
		if (fromName.equals("char")) {
			text = text + ".code";
			fromName = "int";
			if (toName.equals("int")) {
				return text;
			}
		}
		boolean fromReal = fromName.equals("float") || fromName.equals("double");
		if (toName.equals("char")) {
			if (fromReal) {
				return text + ".truncated_to_integer.to_character_32";
			}
			return text + (fromName.equals("int") ? "" : ".to_integer_32") + ".to_character_32";
		} else if (toName.equals("float")) {
			return text + (fromName.equals("double") ? ".truncated_to_real" : ".to_real");
		} else if (toName.equals("double")) {
			return text + ".to_double";
		} else if (fromReal) {
			if (toName.equals("long")) {
				return text + ".truncated_to_integer_64";
			}
			text = text + ".truncated_to_integer";
			return toName.equals("int") ? text : text + integerConversion(toName);
		}
		return text + integerConversion(toName);
	}

	private String integerConversion(final String primitiveName) {
		if (primitiveName.equals("byte")) {
			return ".to_integer_8";
		} else if (primitiveName.equals("short")) {
			return ".to_integer_16";
		} else if (primitiveName.equals("long")) {
			return ".to_integer_64";
		}
		return ".to_integer_32";
	}

	//// LITERALS

	private String numberLiteral(final NumberLiteral node, final boolean negative) {
		ITypeBinding type = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		String token = node.getToken();
		String typeName = type.getName();
		String sign = negative ? "-" : "";
		if (typeName.equals("float") || typeName.equals("double")) {
			String value = typeName.equals("float") ? Float.toString(Float.parseFloat(token)) : Double.toString(Double.parseDouble(token));
			String text = "{" + ASTUtilities.javaToEiffelClassName(type) + "} " + sign + value;
			return negative ? "(" + text + ")" : text;
		}
		if (typeName.equals("char")) {
			return "{CHARACTER_32} '" + escape((char) Integer.decode(token).intValue(), '\'') + "'";
		}
		String digits = token.replaceAll("[lL]$", "");
		BigInteger value;
		if (digits.startsWith("0x") || digits.startsWith("0X")) {
			value = new BigInteger(digits.substring(2), 16);
		} else if (digits.length() > 1 && digits.startsWith("0")) {
			value = new BigInteger(digits.substring(1), 8);
		} else {
			value = new BigInteger(digits);
		}
		long longValue = negative ? -value.longValue() : value.longValue();
		if (typeName.equals("int")) {
			int intValue = (int) longValue;
			if (intValue == Integer.MIN_VALUE) {
				return "({INTEGER_32} " + intValue + ")";
			}
			return intValue < 0 ? "(" + intValue + ")" : Integer.toString(intValue);
		}
		String text = "{" + ASTUtilities.javaToEiffelClassName(type) + "} " + longValue;
		return longValue < 0 ? "(" + text + ")" : text;
	}

	private String stringLiteral(final StringLiteral node) {
		String value = node.getLiteralValue();
		StringBuilder sb = new StringBuilder("create {JAVA_ARRAY [CHARACTER_32]}.make_from_string (");
		boolean wide = false;
		for (char c : value.toCharArray()) {
			wide = wide || c > 255;
		}
		sb.append(wide ? "{STRING_32} \"" : "\"");
		for (char c : value.toCharArray()) {
			sb.append(escape(c, '"'));
		}
		return sb.append("\")").toString();
	}

	/**
	 * A character in an Eiffel character or string constant delimited by quote.
	 */
	private String escape(final char c, final char quote) {
		if (c == '\n') {
			return "%N";
		} else if (c == '\t') {
			return "%T";
		} else if (c == '%') {
			return "%%";
		} else if (c == quote) {
			return "%" + quote;
		} else if (c < 32 || c > 126) {
			return "%/" + (int) c + "/";
		}
		return String.valueOf(c);
	}

	private String defaultValue(final ITypeBinding type) {
		String name = type.getName();
		if (!type.isPrimitive()) {
			return "Void";
		} else if (name.equals("boolean")) {
			return "False";
		} else if (name.equals("char")) {
			return "{CHARACTER_32} '%U'";
		} else if (name.equals("int")) {
			return "0";
		} else if (name.equals("float") || name.equals("double")) {
			return "{" + ASTUtilities.javaToEiffelClassName(type) + "} 0.0";
		}
		return "{" + ASTUtilities.javaToEiffelClassName(type) + "} 0";
	}

	//// NAMES AND TYPES

	/**
	 * The Eiffel feature name of a method or constructor (see the class comment).
	 */
	private String methodName(final IMethodBinding binding) {
		IMethodBinding method = binding.getMethodDeclaration();
		if (method.isConstructor()) {
			ITypeBinding declaring = method.getDeclaringClass();
			String name = "make_" + typeSuffix(declaring);
			int constructors = 0;
			for (IMethodBinding declared : declaring.getErasure().getDeclaredMethods()) {
				if (declared.isConstructor()) {
					constructors++;
				}
			}
			return constructors > 1 ? name + parameterSuffix(method) : name;
		}
		for (IMethodBinding superMethod = ASTUtilities.getSuperMethod(method, null, false); superMethod != null;
				superMethod = ASTUtilities.getSuperMethod(method, null, false)) {
			method = superMethod.getMethodDeclaration();
		}
		if (method.getDeclaringClass().isInterface()) {
			IMethodBinding objectMethod = ASTUtilities.getSuperMethod(method, objectType, true);
			if (objectMethod != null) {
				method = objectMethod;
			}
		}
		String name = "method_" + method.getName();
		return isOverloaded(method) ? name + parameterSuffix(method) : name;
	}

	private String parameterSuffix(final IMethodBinding method) {
		StringBuilder sb = new StringBuilder();
		for (ITypeBinding parameterType : method.getParameterTypes()) {
			sb.append("_").append(typeSuffix(parameterType));
		}
		return sb.toString();
	}

	/**
	 * Whether another method of the name is declared in the method's class, its superclasses or
	 * its interfaces (java.lang.Object included for interfaces).
	 */
	private boolean isOverloaded(final IMethodBinding method) {
		if (method instanceof OwnMethodBinding && ((OwnMethodBinding) method).isOverloaded()) {
			return true;
		}
		List<ITypeBinding> types = new ArrayList<ITypeBinding>();
		collectHierarchy(method.getDeclaringClass().getErasure(), types);
		if (method.getDeclaringClass().isInterface()) {
			types.add(objectType);
		}
		for (ITypeBinding type : types) {
			for (IMethodBinding declared : type.getDeclaredMethods()) {
				if (!declared.isConstructor() && declared.getName().equals(method.getName()) && !sameSignature(declared, method)) {
					return true;
				}
			}
		}
		return false;
	}

	private void collectHierarchy(final ITypeBinding type, final List<ITypeBinding> types) {
		for (ITypeBinding known : types) {
			if (known.getKey() != null && known.getKey().equals(type.getKey())) {
				return;
			}
		}
		types.add(type);
		if (type.getSuperclass() != null) {
			collectHierarchy(type.getSuperclass().getErasure(), types);
		}
		for (ITypeBinding superInterface : type.getInterfaces()) {
			collectHierarchy(superInterface.getErasure(), types);
		}
	}

	/**
	 * Same name and same erased parameter types.
	 */
	private boolean sameSignature(final IMethodBinding first, final IMethodBinding second) {
		if (!first.getName().equals(second.getName())) {
			return false;
		}
		ITypeBinding[] firstTypes = first.getMethodDeclaration().getParameterTypes();
		ITypeBinding[] secondTypes = second.getMethodDeclaration().getParameterTypes();
		if (firstTypes.length != secondTypes.length) {
			return false;
		}
		for (int i = 0; i < firstTypes.length; i++) {
			if (!firstTypes[i].getErasure().getQualifiedName().equals(secondTypes[i].getErasure().getQualifiedName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The lower-cased Eiffel class name; "array_" and the component's suffix for an array.
	 */
	private String typeSuffix(final ITypeBinding type) {
		if (type.isArray()) {
			return "array_" + typeSuffix(type.getComponentType());
		}
		return ASTUtilities.javaToEiffelClassName(type).toLowerCase();
	}

	private String typeName(final ITypeBinding type) {
		return ASTUtilities.javaToEiffelClassName(type);
	}

	private String typeName(final Type type) {
		if (type instanceof PrimitiveType || type instanceof SimpleType || type instanceof QualifiedType) {
			Name name = type instanceof SimpleType ? ((SimpleType) type).getName() : type instanceof QualifiedType ? ((QualifiedType) type).getName() : null;
			if (name == null) {
				return typeName(type.getAST().resolveWellKnownType(((PrimitiveType) type).getPrimitiveTypeCode().toString()));
			}
			return typeName((ITypeBinding) name.getProperty("j2eif.binding"));
		} else if (type instanceof ArrayType) {
			return "JAVA_ARRAY [ " + typeName(((ArrayType) type).getComponentType()) + " ]";
		}
		return typeName(((ParameterizedType) type).getType());
	}

	private ITypeBinding arrayInitializerType(final ArrayInitializer node) {
		ITypeBinding type = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		if (type != null) {
			return type;
		}
		ASTNode parent = node.getParent();
		if (parent instanceof ArrayInitializer) {
			return arrayInitializerType((ArrayInitializer) parent).getComponentType();
		} else if (parent instanceof Assignment) {
			return (ITypeBinding) ((Assignment) parent).getLeftHandSide().getProperty("j2eif.typeBinding");
		} else if (parent instanceof ArrayCreation) {
			return (ITypeBinding) parent.getProperty("j2eif.typeBinding");
		}
		return variableType(((VariableDeclarationFragment) parent).getName());
	}

	private IMethodBinding methodBinding(final MethodDeclaration node) {
		return (IMethodBinding) node.getName().getProperty("j2eif.binding");
	}

	private IVariableBinding variableBinding(final SimpleName node) {
		IBinding binding = (IBinding) node.getProperty("j2eif.binding");
		return binding instanceof IVariableBinding ? (IVariableBinding) binding : null;
	}

	private boolean isField(final SimpleName node) {
		IVariableBinding binding = variableBinding(node);
		return binding != null && binding.isField();
	}

	/**
	 * The declared type of a variable, from its binding or else from the name.
	 */
	private ITypeBinding variableType(final SimpleName node) {
		IVariableBinding binding = variableBinding(node);
		if (binding != null && binding.getType() != null) {
			return binding.getType();
		}
		return (ITypeBinding) node.getProperty("j2eif.typeBinding");
	}

	private boolean isStatic(final IVariableBinding binding) {
		return Modifier.isStatic(binding.getModifiers())
				|| (binding.getDeclaringClass() != null && binding.getDeclaringClass().isInterface());
	}

	private boolean isStatic(final FieldDeclaration node, final ITypeBinding typeBinding) {
		return Modifier.isStatic(node.getModifiers()) || typeBinding.isInterface();
	}

	private boolean isStatic(final MethodDeclaration node) {
		return Modifier.isStatic(node.getModifiers());
	}
}
