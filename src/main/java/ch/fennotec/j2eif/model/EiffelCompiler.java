/*
 * Translates Java project sources into Eiffel. Callers seed the source list with
 * addUsedProjectSource. collectDependencies then parses each listed unit with bindings resolved,
 * and as this object listens to a BindingsResolver, bindingResolved records the project unit or
 * JVM class file that each resolved type comes from. collectDllExports fills a map of JNI exports
 * read from DLLs. compile parses each listed source again and hands it, together with this
 * compiler, to a fixed chain of transformers, which can look up native methods through
 * getReplacementCode, getDllFunction and createJniName.
 */
package ch.fennotec.j2eif.model;

import ch.fennotec.j2eif.control.CompilationLogger;
import ch.fennotec.j2eif.model.transformers.AnnotationRemover;
import ch.fennotec.j2eif.model.transformers.AnnotationTransformer;
import ch.fennotec.j2eif.model.transformers.AnonymousClassTransformer;
import ch.fennotec.j2eif.model.transformers.ArrayDeclarationTransformer;
import ch.fennotec.j2eif.model.transformers.AssertionTransformer;
import ch.fennotec.j2eif.model.transformers.AssignTransformer;
import ch.fennotec.j2eif.model.transformers.BasicTypeOperationsTransformer;
import ch.fennotec.j2eif.model.transformers.BoxingTransformer;
import ch.fennotec.j2eif.model.transformers.ClassSeparator;
import ch.fennotec.j2eif.model.transformers.ConstructorChainingTransformer;
import ch.fennotec.j2eif.model.transformers.ContinueBreakReturnTransformer;
import ch.fennotec.j2eif.model.transformers.ContinueTransformer;
import ch.fennotec.j2eif.model.transformers.DeclarationSeparator;
import ch.fennotec.j2eif.model.transformers.EiffelFileWriter;
import ch.fennotec.j2eif.model.transformers.EnhancedForLoopTransformer;
import ch.fennotec.j2eif.model.transformers.EnumerationTransformer;
import ch.fennotec.j2eif.model.transformers.FieldInitializationSeparator;
import ch.fennotec.j2eif.model.transformers.ForLoopTransformer;
import ch.fennotec.j2eif.model.transformers.GenericRemover;
import ch.fennotec.j2eif.model.transformers.JavaDocRemover;
import ch.fennotec.j2eif.model.transformers.LabeledBlockTransformer;
import ch.fennotec.j2eif.model.transformers.MiscellaneousTransformer;
import ch.fennotec.j2eif.model.transformers.NoBlockTransformer;
import ch.fennotec.j2eif.model.transformers.OptimizationsTransformer;
import ch.fennotec.j2eif.model.transformers.OuterClassAccessTransformer;
import ch.fennotec.j2eif.model.transformers.OuterMethodAccessTransformer;
import ch.fennotec.j2eif.model.transformers.QualifiedClassNameTransformer;
import ch.fennotec.j2eif.model.transformers.StandaloneBlockRemover;
import ch.fennotec.j2eif.model.transformers.StaticImportTransformer;
import ch.fennotec.j2eif.model.transformers.StringObjectizer;
import ch.fennotec.j2eif.model.transformers.SwitchTransformer;
import ch.fennotec.j2eif.model.transformers.TernaryConditionTransformer;
import ch.fennotec.j2eif.model.transformers.Transformer;
import ch.fennotec.j2eif.model.transformers.VarargsTransformer;
import ch.fennotec.j2eif.model.transformers.VariableInitializationSeparator;
import ch.fennotec.j2eif.model.transformers.WhileTransformer;
import ch.fennotec.j2eif.model.utilities.DllFunction;
import ch.fennotec.j2eif.model.visitors.BindingsResolver;
import ch.fennotec.j2eif.model.visitors.BindingsSaver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;

public class EiffelCompiler implements IBindingsResolverListener {
	
	/**
	 * One visitor instance, shared by every compile call, walks each freshly parsed AST before any
	 * transformer sees it.
	 */
	private static final ASTVisitor BINDINGS_SAVER = new BindingsSaver();
	
	/**
	 * compile applies these in this order to each source, all working on the same
	 * CompilationSource in turn, so reordering changes the output; EiffelFileWriter comes last.
	 */
	private static final Transformer[] TRANSFORMERS = {
		new OptimizationsTransformer(),
		new GenericRemover(),
		new JavaDocRemover(),
		new NoBlockTransformer(),
		new ContinueTransformer(),
		new AssignTransformer(),
		new StaticImportTransformer(),
		new EnumerationTransformer(),
		new AnnotationTransformer(),
		new AnonymousClassTransformer(),
		new ConstructorChainingTransformer(),
		new OuterClassAccessTransformer(),
		new OuterMethodAccessTransformer(),
		new ClassSeparator(),
		new MiscellaneousTransformer(),
		new AssertionTransformer(),
		new AnnotationRemover(),
		new StandaloneBlockRemover(),
		new LabeledBlockTransformer(),
		new FieldInitializationSeparator(),
		new QualifiedClassNameTransformer(),
		new SwitchTransformer(),
		new WhileTransformer(),
		new EnhancedForLoopTransformer(),
		new ForLoopTransformer(),
		new DeclarationSeparator(),
		new ContinueBreakReturnTransformer(),
		new TernaryConditionTransformer(),
		new ArrayDeclarationTransformer(),
		new StringObjectizer(),
		new VariableInitializationSeparator(),
		new BoxingTransformer(),
		new VarargsTransformer(),
		new BasicTypeOperationsTransformer(),
		new EiffelFileWriter()
	};
	
	/**
	 * Replacement Eiffel code keyed by JNI name, in the form createJniName builds; it is static,
	 * so it is filled once per class load and shared by all compilers.
	 */
	private static final Map<String, String> nativeCodeMap = new HashMap<String, String>();
	
	static {
		// Runs at class initialization; a read error thrown there fails initialization, and then
		// no EiffelCompiler can be created.
		importNativeCode();
	}
	
	private File outputDirectory;
	private CompilationLogger compilationLogger;
	
	/**
	 * Exports found by collectDllExports, keyed by plain name, which for Java_ exports has the
	 * same form as a JNI name from createJniName.
	 */
	private Map<String, DllFunction> dllFunctionsMap = new HashMap<String, DllFunction>();
	
	/**
	 * Ordered and free of duplicates; collectDependencies walks it as a worklist, and compile
	 * translates each entry.
	 */
	private List<ICompilationUnit> usedProjectSources = new ArrayList<ICompilationUnit>();
	/**
	 * Class files outside the project that resolved types come from; compile does not translate
	 * these.
	 */
	private List<IClassFile> directlyReferencedJvmSources = new ArrayList<IClassFile>();

	
	public EiffelCompiler(File outputDirectory, CompilationLogger compilationLogger) {
		this.outputDirectory = outputDirectory;
		this.compilationLogger = compilationLogger;
	}
	
	/**
	 * Walks up from the type's Java element to the first enclosing compilation unit or class file
	 * and records it. A type with no Java element is ignored, and a parent chain that ends without
	 * either throws.
	 */
	@Override
	public void bindingResolved(ITypeBinding typeBinding) {
		IJavaElement javaElement = typeBinding.getJavaElement();
		if (javaElement == null) {
			return;
		}
		
		IJavaElement cur = javaElement;
		while (cur != null) {
			if (cur instanceof ICompilationUnit) {
				addUsedProjectSource((ICompilationUnit) cur);
				return;
			} else if (cur instanceof IClassFile) {
				addDirectlyReferencedJvmSource((IClassFile) cur);
				return;
			} else {
				cur = cur.getParent();
			}
		}
		throw new IllegalArgumentException("Compilation Unit not found?!");
	}
	
	public File getOutputDirectory() {
		return this.outputDirectory;
	}
	
	public CompilationLogger getCompilationLogger() {
		return this.compilationLogger;
	}
	
	/**
	 * Uses equals to ignore a unit already listed, so a type referenced many times adds its unit
	 * only once.
	 */
	public void addUsedProjectSource(ICompilationUnit compilationUnit) {
		if (compilationUnit == null) {
			throw new IllegalArgumentException("Compilation unit can't be null.");
		}
		if (!this.usedProjectSources.contains(compilationUnit)) {
			this.usedProjectSources.add(compilationUnit);
		}
	}
	
	public void addDirectlyReferencedJvmSource(IClassFile classFile) {
		if (classFile == null) {
			throw new IllegalArgumentException("Class file can't be null.");
		}
		if (!this.directlyReferencedJvmSources.contains(classFile)) {
			this.directlyReferencedJvmSources.add(classFile);
		}
	}
	
	/**
	 * Returns the list itself, not a copy, so it reflects later additions.
	 */
	public List<IClassFile> getDirectlyReferencedJvmSources() {
		return this.directlyReferencedJvmSources;
	}
	
	/**
	 * size() is read again on every pass, so units appended while the loop runs, for example by
	 * bindingResolved, are parsed too; the walk ends only when no new unit has been added.
	 */
	public void collectDependencies() {
		BindingsResolver bindingsResolver = new BindingsResolver();
		bindingsResolver.addListener(this);
		
		// One parser is reused; binding resolution is set again before every parse, because
		// createAST returns the parser to its defaults.
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		for (int i = 0; i < this.usedProjectSources.size(); i++) {
			parser.setSource(this.usedProjectSources.get(i));
			parser.setResolveBindings(true);
			CompilationUnit ast = (CompilationUnit) parser.createAST(null);
			ast.accept(bindingsResolver);
		}
	}
	
	/**
	 * Lists the DLL's symbols with objdump -x and records each export whose undecorated name
	 * starts with Java_. Anything that is not an existing file ending in .dll is skipped without a
	 * message.
	 */
	public void collectDllExports(File dllFile) throws Exception {
		if (!dllFile.isFile() || !dllFile.getName().endsWith(".dll")) {
			return;
		}
		
		File objdump = new File("resources/objdump.exe");
		// Matches a line made of a tab, a bracketed field and a symbol name, and captures the
		// name.
		Pattern exportPattern = Pattern.compile("\t\\[.*?\\] (\\S+)");
		
		Process p = Runtime.getRuntime().exec(new String[] {objdump.getAbsolutePath(), "-x", dllFile.getAbsolutePath()});
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			Matcher m = exportPattern.matcher(line);
			if (m.matches()) {
				String decoratedName = m.group(1);
				// Drops leading underscores and a trailing @ with digits, so "_Java_pkg_Cls_run@8"
				// becomes "Java_pkg_Cls_run".
				String plainName = decoratedName.replaceFirst("^_*", "").replaceFirst("@\\d+$", "");
				if (plainName.startsWith("Java_")) {
					DllFunction dllFunction = new DllFunction(decoratedName, plainName, dllFile.getName());
					// When two DLLs export the same plain name, the later one replaces the earlier
					// one, and a level 2 warning names both DLLs.
					DllFunction prev = this.dllFunctionsMap.put(plainName, dllFunction);
					if (prev != null) {
						this.compilationLogger.log("Warning: \"" + prev.getPlainName() + "\" found in \"" + prev.getDllName() + "\" and in \"" + dllFunction.getDllName() + "\" (used)", 2);
					}
				}
			}
		}
		
		br.close();
		p.waitFor();
	}
	
	/**
	 * Each source is parsed anew with bindings and wrapped in an ASTSource, which is added to the
	 * source's AST list before the transformers run. Progress is logged at level 1, for example
	 * "3/10 | Compiling <name>".
	 */
	public void compile() {
		for (int i = 0; i < this.usedProjectSources.size(); i++) {
			CompilationSource currentSource = new CompilationSource(this.usedProjectSources.get(i));
			this.compilationLogger.log((i + 1) + "/" + this.usedProjectSources.size() + " | " + "Compiling " + currentSource.getName(), 1);
			
			ASTParser parser = ASTParser.newParser(AST.JLS3);
			parser.setSource(currentSource.getCompilationUnit());
			parser.setResolveBindings(true);
			ASTNode ast = parser.createAST(null);
			currentSource.getAstList().add(new ASTSource(currentSource, ast));
			
			ast.accept(BINDINGS_SAVER);
			
			for (Transformer t : TRANSFORMERS) {
				t.transform(this, currentSource);
			}
		}
	}
	
	/**
	 * Null when no replacement file was loaded for that JNI name.
	 */
	public String getReplacementCode(IMethodBinding methodBinding) {
		String jniName = createJniName(methodBinding);
		return nativeCodeMap.get(jniName);
	}
	
	/**
	 * The two System time methods map to fixed jvm.dll exports. Any other method is looked up
	 * among the collected exports and gives null if none matched.
	 */
	public DllFunction getDllFunction(IMethodBinding methodBinding) {
		String jniName = createJniName(methodBinding);
		if (jniName.equals("Java_java_lang_System_currentTimeMillis")) {
			return new DllFunction("_JVM_CurrentTimeMillis@8", "JVM_CurrentTimeMillis", "jvm.dll");
		} else if (jniName.equals("Java_java_lang_System_nanoTime")) {
			return new DllFunction("_JVM_NanoTime@8", "JVM_NanoTime", "jvm.dll");
		} else {
			return this.dllFunctionsMap.get(jniName);
		}
	}
	
	/**
	 * Loads the replacement code of native methods from resources/OpenJDK/native, when that folder
	 * exists: one file per JNI name, "&lt;JNI name&gt;.e". A file holds the text of the routine after
	 * its header, written at column 0: an optional local section, then do ... end (or once or
	 * external ... end). EiffelFileWriter indents it under the method's header, whose arguments are
	 * named a_&lt;parameter&gt;. Loading again replaces what was loaded before.
	 */
	private static void importNativeCode() {
		nativeCodeMap.clear();
		// The path is relative to the working directory; listFiles gives null when the folder is
		// missing, and then the map stays empty.
		File[] files = new File("resources/OpenJDK/native").listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isFile() && name.endsWith(".e")) {
				try {
					// The key drops the two-character ".e" suffix, so "Java_pkg_Cls_run.e" is
					// stored under "Java_pkg_Cls_run".
					nativeCodeMap.put(name.substring(0, name.length() - 2), new String(Files.readAllBytes(f.toPath())));
				} catch (IOException e) {
					throw new RuntimeException("Cannot read " + f, e);
				}
			}
		}
	}
	
	/**
	 * The name of a native method's JNI function, under which its DLL export and its replacement
	 * code are found.
	 */
	public String createJniName(IMethodBinding methodBinding) {
		// Dots, ';', '$' and '[' are written raw first and turned into JNI escapes at the end.
		StringBuffer sb = new StringBuffer();
		sb.append("Java.");
		sb.append(methodBinding.getDeclaringClass().getBinaryName());
		sb.append(".");
		sb.append(methodBinding.getName());
		
		// Overloaded native methods need the argument signature appended
		int count = 0;
		for (IMethodBinding declaredMethod : methodBinding.getDeclaringClass().getDeclaredMethods()) {
			if (Modifier.isNative(declaredMethod.getModifiers()) && declaredMethod.getName().equals(methodBinding.getName())) {
				// Two matches are enough to show the name is overloaded, so the scan stops there.
				if (++count >= 2) break;
			}
		}
		if (count >= 2) {
			// The ".." becomes the "__" that separates the name from the argument signature.
			// Example: native m(int) and m(String) on one class give "..I" and
			// "..Ljava.lang.String;", which are escaped to "__I" and "__Ljava_lang_String_2".
			sb.append("..");
			for (ITypeBinding param : methodBinding.getParameterTypes()) {
				// Array binary names such as "[I" or "[Ljava.lang.String;" already carry their own
				// descriptor form, so only plain reference types get the L...; wrapping. Parameters
				// are erased: a type variable's binary name is not its erasure's.
				if (!param.isPrimitive() && !param.isArray()) {
					sb.append("L");
				}
				sb.append(param.getErasure().getBinaryName());
				if (!param.isPrimitive() && !param.isArray()) {
					sb.append(";");
				}
			}
		}
		
		// Underscores are escaped first, so the underscores produced by the later replacements are
		// kept. Example: class a.B$C with method do_it gives "Java.a.B$C.do_it", which becomes
		// "Java_a_B_00024C_do_1it".
		return sb.toString().replaceAll("_", "_1").replaceAll("\\.", "_").replaceAll(";", "_2")
				.replaceAll("\\$", "_00024").replaceAll("\\[", "_3");
	}
}
