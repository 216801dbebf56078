/*
 * Drives a Java-to-Eiffel translation run from the settings in ProjectData. validate reports
 * setting problems as text, and compile then runs up to three stages in order. First it copies the
 * sources into a fresh temporary Eclipse Java project and builds it. Next it translates the
 * resulting units with EiffelCompiler into an eif_src folder of that project. Finally, if a binary
 * is wanted, it runs the installed Eiffel compiler on the generated config and copies the
 * executable and DLLs out. The javaProject field, set in the first stage, is shared by the later
 * stages and the build monitor, and every step reports through the CompilationLogger.
 */
package ch.fennotec.j2eif.control;

import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.InstalledEiffelCompilerInfo;
import ch.fennotec.j2eif.model.transformers.AssertionTransformer;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

public class J2Eif {
	
	private ProjectData data;
	
	/**
	 * Assigned in compileToBytecode once the temporary project has the Java nature; the later
	 * stages, the build monitor and the cleanup in compile all read it.
	 */
	private IJavaProject javaProject;
	
	private CompilationLogger compilationLogger;

	/**
	 * Nothing is read here; validate and compile query data only when they are called.
	 */
	public J2Eif(ProjectData data, CompilationLogger compilationLogger) {
		this.data = data;
		this.compilationLogger = compilationLogger;
	}
	
	/**
	 * Appends each violated rule as a line starting with a newline and a dash, and returns null
	 * when none is violated, so callers test for null rather than for an empty string. The
	 * installed Eiffel compiler is only checked when a binary is requested.
	 */
	public String validate() {
		StringBuffer sb = new StringBuffer();
		if (data.getSourceEntries().isEmpty()) {
			sb.append("\n- At least one source entry is required.");
		}
		// containsValue(false) means some entry is to be translated completely; without one, a
		// main class for a binary is the only other starting point. For example, all entries true
		// and createBinary false produce this message.
		if (!data.getSourceEntries().containsValue(false) && (!data.getCreateBinary() || data.getBinaryMainClass() == null)) {
			sb.append("\n- At least one source entry that will be compiled completely or the main class is required.");
		}
        if (data.getCreateEiffelSource() && data.getEiffelSourceDirectory() == null) {
            sb.append("\n- The output directory for the Eiffel source code is required.");
        }
        if (data.getCreateBinary() && data.getBinaryDirectory() == null) {
            sb.append("\n- The output directory for the Binary is required.");
        }
		if (data.getCreateBinary() && data.getBinaryMainClass() == null) {
			sb.append("\n- The main class for the Binary is required.");
		}
		if (!data.getCreateEiffelSource() && !data.getCreateBinary()) {
			sb.append("\n- Either the Eiffel source code or a Binary needs to be created.");
		}
		if (data.getCreateBinary()) {
			InstalledEiffelCompilerInfo compilerInfo = InstalledEiffelCompilerInfo.getInstance();
			if (!compilerInfo.isUsableCompilerPresent()) {
				sb.append("\n- No usable Eiffel compiler has been found. At least EiffelStudio version " +
						compilerInfo.getRequiredMinimumVersion() + "\n  with the Microsoft C compiler " +
						"is required (the mingw compiler won't work).");
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}
	
	/**
	 * A stage returning false ends the run with success false, and an exception is printed and
	 * logged at level 1. The finally block deletes the temporary project if javaProject was set,
	 * and then reports the outcome through compilationDone, also after an early return.
	 */
	public void compile() {
		boolean success = false;
		try {
			compilationLogger.log("Compiling Java source to Bytecode", 0);
			if (!compileToBytecode()) {
				return;
			}
			
			compilationLogger.log("Compiling Java source to Eiffel source", 0);
			if (!compileToEiffel()) {
				return;
			}
			
			// The Eiffel build is optional; success becomes true only after every requested stage
			// returned true.
			if (data.getCreateBinary()) {
				compilationLogger.log("Compiling Eiffel source", 0);
				if (!compileEiffel()) {
					return;
				}
			}
			
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			compilationLogger.log("Error: " + ex.toString(), 1);
		} finally {
			try {
				if (javaProject != null) {
					compilationLogger.log("Deleting temporary data", 0);
					// The first true deletes the project's content on disk, which includes
					// eif_src, so any Eiffel source to keep must already have been copied out by
					// compileToEiffel.
					javaProject.getProject().delete(true, true, null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			compilationLogger.compilationDone(success);
		}
	}
	
	/**
	 * Builds a temporary Eclipse Java project from the source entries. It returns false when the
	 * build reported errors and rethrows an exception caught by the build monitor.
	 */
	private boolean compileToBytecode() throws Exception {
		// copy input files
		compilationLogger.log("Copying source files", 1);
		
		// Picks the first free name among tmp1, tmp2 and so on: if tmp1 and tmp2 exist, the loop
		// tries tmp2, then tmp3, and uses tmp3.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject rawProject = root.getProject("tmp1");
		int i = 2;
		while (rawProject.exists()) {
			rawProject = root.getProject("tmp" + (i++));
		}
		rawProject.create(null);
		rawProject.open(null);
		
	    // The Java nature lets JavaCore.create treat this project as a Java project further down.
	    IProjectDescription description = rawProject.getDescription();
	    description.setNatureIds(new String[] {JavaCore.NATURE_ID});
	    rawProject.setDescription(description, null);
		
		// Auto-building is switched off for the whole workspace so no build starts on its own
		// while folders and files are added; the build is started explicitly below.
		IWorkspace workspace = rawProject.getWorkspace();
		IWorkspaceDescription desc = workspace.getDescription();
		desc.setAutoBuilding(false);
		workspace.setDescription(desc);
	    
	    // the folder name suffix keeps the entry's flag; "-false" entries are later translated completely
	    int srcFolderIndex = 1; 
	    List<IClasspathEntry> classPathList = new LinkedList<IClasspathEntry>();
	    for (Map.Entry<File, Boolean> sourceEntry : data.getSourceEntries().entrySet()) {
			// For example, the second entry with flag true gets the folder src2-true. Each folder
			// becomes a source entry of the classpath, numbered in the map's iteration order.
			IFolder srcFolder = rawProject.getFolder(new Path("src" + (srcFolderIndex++) + "-" + sourceEntry.getValue()));
			srcFolder.create(true, true, null);
			classPathList.add(JavaCore.newSourceEntry(srcFolder.getFullPath()));

			File f = sourceEntry.getKey();
			// A missing entry still keeps its empty folder and classpath entry, with only a
			// warning. A single file is copied as it is, and a directory is copied recursively
			// with only its .java files.
			if (!f.exists()) {
				compilationLogger.log("Warning: \"" + f.getAbsolutePath() + "\" doesn't exist!", 2);
			} else if (f.isFile()) {
				copyFile(f, new File(srcFolder.getLocation().toFile(), f.getName()));
			} else {
				copyFiles(f, srcFolder.getLocation().toFile(), new ExtensionFileFilter(".java"));
			}
	    }
	    
	    javaProject = JavaCore.create(rawProject);
	    // The sources compile at Java 6 level, and using assert or enum as an identifier is an
	    // error.
	    javaProject.setOption(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_1_6);
	    javaProject.setOption(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_6);
	    javaProject.setOption(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_1_6);
	    javaProject.setOption(JavaCore.COMPILER_PB_ASSERT_IDENTIFIER, JavaCore.ERROR);
	    javaProject.setOption(JavaCore.COMPILER_PB_ENUM_IDENTIFIER, JavaCore.ERROR);
	    
		// The OpenJDK jar, with its source zip attached, is the only library entry. Both paths
		// resolve against the working directory, so the resources folder must be found there.
		classPathList.add(JavaCore.newLibraryEntry(new Path(new File("resources/OpenJDK/OpenJDK-7-b26.jar").getAbsolutePath()),
				new Path(new File("resources/OpenJDK/OpenJDK-7-b26-src.zip").getAbsolutePath()), null));
	    javaProject.setRawClasspath(classPathList.toArray(new IClasspathEntry[0]), null);
	    // The files were written with java.io straight into the folder locations, so a refresh is
	    // needed for the workspace to see them.
	    rawProject.refreshLocal(IResource.DEPTH_INFINITE, null);
	    
	    // build .class files
	    JavaBuilderMonitor monitor = new JavaBuilderMonitor();
	    // During the build the monitor's subTask callbacks log progress and report problem
	    // markers.
	    workspace.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
	    
	    // An exception from reading markers is rethrown to reach compile's catch. Build errors
	    // stop the run, but warnings do not.
	    if (monitor.getException() != null) {
			throw monitor.getException();
	    }
	    if (monitor.hasErrors()) {
	    	return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Collects the starting points for translation: the main class, the static imports and every
	 * unit in a -false folder. EiffelCompiler then gathers their dependencies and DLL exports and
	 * translates into eif_src inside the temporary project. Afterwards the launcher and config are
	 * written there and, if requested, copied out.
	 */
	private boolean compileToEiffel() throws Exception {
		File eiffelDir = new File(javaProject.getProject().getLocation().toFile(), "eif_src");
		EiffelCompiler compiler = new EiffelCompiler(eiffelDir, compilationLogger);
		
		// A main class that is not found ends the run, while a missing static import below only
		// warns.
		if (data.getCreateBinary() && data.getBinaryMainClass() != null) {
			IType type = javaProject.findType(data.getBinaryMainClass());
			if (type == null) {
				compilationLogger.log("Error: main class \"" + data.getBinaryMainClass() + "\" not found!", 1);
				return false;
			}
			compiler.addUsedProjectSource(type.getCompilationUnit());
		}
		for (String qn : data.getStaticImports()) {
			IType type = javaProject.findType(qn);
			if (type == null) {
				compilationLogger.log("Warning: static import \"" + qn + "\" not found!", 1);
			} else {
				IPackageFragmentRoot pfr = (IPackageFragmentRoot)type.getPackageFragment().getParent();
				// The OpenJDK jar is the only archive on the classpath, so types found there are
				// added as class files; project types are added as compilation units.
				if (pfr.isArchive()) {
					compiler.addDirectlyReferencedJvmSource(type.getClassFile());
				} else {
					compiler.addUsedProjectSource(type.getCompilationUnit());
				}
			}
		}
		
		for (IPackageFragmentRoot packageFragmentRoot : javaProject.getPackageFragmentRoots()) {
			String name = packageFragmentRoot.getElementName();
			// Folder names set in compileToBytecode mark the entries to translate completely;
			// every compilation unit of every package in such a folder is added.
			if (name.startsWith("src") && name.endsWith("-false")) {
				for (IJavaElement packageFragmentElem : packageFragmentRoot.getChildren()) {
					IPackageFragment packageFragment = (IPackageFragment)packageFragmentElem;
					for (IJavaElement compilationUnitElem : packageFragment.getChildren()) {
						ICompilationUnit compilationUnit = (ICompilationUnit)compilationUnitElem;
						compiler.addUsedProjectSource(compilationUnit);
					}
				}
			}
		}
		
		compilationLogger.log("Collecting dependencies", 1);
		// Dependencies are collected once, after every starting point has been added.
		compiler.collectDependencies();
		
		List<File> dirs = new LinkedList<File>();
		// A plain library file is read for DLL exports whatever its extension. Directories are
		// walked breadth-first with dirs as a queue, and only .dll files inside them are read. For
		// example, lib holding a.dll and sub/b.dll reads a.dll, queues sub, then reads b.dll.
		for (File f : data.getLibraryEntries()) {
			if (f.isDirectory()) {
				dirs.add(f);
			} else {
				compiler.collectDllExports(f);
			}
		}
		while (!dirs.isEmpty()) {
			for (File f : dirs.remove(0).listFiles()) {
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (f.getName().endsWith(".dll")) {
					compiler.collectDllExports(f);
				}
			}
		}
		
		// This static flag is set before compile so the transformer sees it during translation; it
		// stays set for any later run in the same process.
		AssertionTransformer.ASSERTIONS_ENABLED = data.getEnableAssertions();
		
		compiler.compile();
		
		compilationLogger.log("Writing config file", 1);
		// Writes javalauncher.e and J2EifProject.ecf next to the generated classes, where
		// compileEiffel looks for the .ecf.
		createConfigFile(eiffelDir, compiler.getDirectlyReferencedJvmSources());
		
		if (data.getCreateEiffelSource()) {
			compilationLogger.log("Saving Eiffel source code to specified location", 1);
			File outDir = data.getEiffelSourceDirectory();
			// Never writes into a non-empty folder: it tries "name (2)", "name (3)" and so on
			// beside it until one is missing or empty. For example, if out is non-empty and "out
			// (2)" does not exist, "out (2)" is used.
			int i = 2;
			while (outDir.exists() && outDir.list().length > 0) {
				outDir = new File(outDir.getParentFile(), data.getEiffelSourceDirectory().getName() + " (" + (i++) + ")");
			}
			// With no filter, every generated file is copied.
			copyFiles(eiffelDir, outDir, null);
		}
		return true;
	}
	
	/**
	 * Runs the Eiffel compiler in batch mode with C compilation on the generated config and
	 * streams its output to the log. Success is judged only by whether the expected executable
	 * exists afterwards, not by the process exit code.
	 */
	private boolean compileEiffel() throws Exception {
		File eiffelDir = new File(javaProject.getProject().getLocation().toFile(), "eif_src");
		
		List<String> cmdList = new LinkedList<String>();
		cmdList.add(InstalledEiffelCompilerInfo.getInstance().getEiffelCompiler().getAbsolutePath());
		cmdList.add("-batch");
		cmdList.add("-c_compile");
		// With -finalize the optimized F_code build is produced, otherwise the W_code one; the
		// binary path below picks the matching folder.
		if (!data.getDisableOptimization()) {
			cmdList.add("-finalize");
		}
		cmdList.add("-config");
		cmdList.add(new File(eiffelDir, "J2EifProject.ecf").getAbsolutePath());
		ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
		// These variables point the Eiffel build at the JNI headers and objects under resources,
		// resolved from the working directory.
		processBuilder.environment().put("J2EIF_JNI_INCLUDE_PATH", new File("resources/OpenJDK/include").getAbsolutePath());
		processBuilder.environment().put("J2EIF_JNIENVOBJ_PATH", new File("resources/OpenJDK/jni").getAbsolutePath());
		// Merging stderr into stdout lets one reader drain all output, so the compiler cannot
		// stall on an unread pipe.
		processBuilder.redirectErrorStream(true);
		Process p = processBuilder.start();
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
		    String line = br.readLine();
		    while(line != null) {
		    	compilationLogger.log(line, 1);
		        line = br.readLine();
		    }
		} finally {
		    // Waiting in finally makes sure the compiler has exited before the binary is looked
		    // for, even if reading its output failed.
		    p.waitFor();
		}
	    
	    File binary = new File(eiffelDir, "EIFGENs/J2EifProject/" + 
	    		(data.getDisableOptimization() ? "W_code" : "F_code") + "/J2EifProject.exe");
	    if (!binary.exists()) {
	    	return false;
	    }

		compilationLogger.log("Saving binary and required libraries to specified location", 1);
		ExtensionFileFilter dllFileFilter = new ExtensionFileFilter(".dll");
		File outDir = data.getBinaryDirectory();
		int i = 2;
		while (outDir.exists() && outDir.list().length > 0) {
			outDir = new File(outDir.getParentFile(), data.getBinaryDirectory().getName() + " (" + (i++) + ")");
		}
		copyFile(binary, new File(outDir, "J2EifBinary.exe"));
		// For an unoptimized build, the .melted files beside the executable are copied as well.
		if (data.getDisableOptimization()) {
			for(File f : binary.getParentFile().listFiles()) {
				if (f.isFile() && f.getName().endsWith(".melted")) {
					copyFile(f, new File(outDir, f.getName()));
				}
			}
		}
		// OpenJDK's DLLs and the library entries go into outDir. Library directories keep their
		// subfolder layout through copyFiles, and library files are copied whatever their
		// extension.
		copyFiles(new File("resources/OpenJDK/lib"), outDir, dllFileFilter);
		for (File f : data.getLibraryEntries()) {
			if (f.isDirectory()) {
				copyFiles(f, outDir, dllFileFilter);
			} else {
				copyFile(f, new File(outDir, f.getName()));
			}
		}

		return true;
	}
	
	/**
	 * Writes two files into eiffelDir: a copy of the javalauncher.e template adjusted for the main
	 * class and static imports, and the J2EifProject.ecf system description that compileEiffel
	 * passes to the compiler.
	 */
	private void createConfigFile(File eiffelDir, List<IClassFile> directlyReferencedJvmSources) throws Exception {
		
		File f = new File("resources/OpenJDK/javalauncher.e");
		try (FileWriter fw = new FileWriter(new File(eiffelDir, f.getName()));
				BufferedReader br = new BufferedReader(new FileReader(f))) {
		    String line = br.readLine();
		    while(line != null) {
		    	// In the template line containing this marker, every # is replaced with the main
		    	// class's Eiffel name; with no main class, the line is prefixed with -- instead.
		    	if (line.indexOf("create { #_STATIC }") > -1) {
		    		if (data.getBinaryMainClass() != null) {
		    			fw.write(line.replace("#", ASTUtilities.javaToEiffelClassName(data.getBinaryMainClass())));
		    		} else {
		    			fw.write("--");
		    			fw.write(line);
		    		}
		    	} else if (!data.getStaticImports().isEmpty() && line.equals("end")) {
		    		fw.write("\tstatic_importer\n");
		    		fw.write("\t\tlocal\n");
		    		int i = 1;
		    		for (String staticImport : data.getStaticImports()) {
		    			fw.write("\t\t\ts" + (i++) + ": " + ASTUtilities.javaToEiffelClassName(staticImport) + "\n");
		    		}
		    		fw.write("\t\tdo\n");
		    		fw.write("\t\tend\n\nend");
		    	} else {
		    		fw.write(line);
		    	}
	    		fw.write("\n");
		        line = br.readLine();
		    }
		    fw.flush();
		}
		
		File jvmConfig = new File("resources/OpenJDK/eiffel_jvm/eiffel_jvm.ecf");
		File jvmPrecompConfig = new File("resources/OpenJDK/eiffel_jvm_precompile/eiffel_jvm_precompile.ecf");
		
		String name = "J2EifProject";
		try (FileWriter fw = new FileWriter(new File(eiffelDir, name + ".ecf"))) {
		    fw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n\n");
		    // A new random, upper-cased UUID is written on every run.
		    fw.write("<system name=\"" + name + "\" uuid=\"" + UUID.randomUUID().toString().toUpperCase() + "\">\n");
		    fw.write("   <target name=\"" + name + "\">\n");
		    fw.write("      <root feature=\"make\" class=\"JAVALAUNCHER\"/>\n");
		    fw.write("      <setting name=\"console_application\" value=\"true\"/>\n");
		    fw.write("      <setting name=\"dead_code_removal\" value=\"false\"/>\n");
		    fw.write("      <setting name=\"inlining\" value=\"false\"/>\n");
		    fw.write("      <setting name=\"multithreaded\" value=\"true\"/>\n");
		    fw.write("      <library name=\"base\" location=\"$ISE_LIBRARY/library/base/base.ecf\"/>\n");
		    fw.write("      <library name=\"thread\" location=\"$ISE_LIBRARY/library/thread/thread.ecf\"/>\n");
		    fw.write("      <library name=\"eiffel_jvm\" location=\"" + jvmConfig.getAbsolutePath() + "\"/>\n");
		    fw.write("      <precompile name=\"eiffel_jvm_precompile\" location=\"" + jvmPrecompConfig.getAbsolutePath() + "\"/>\n");
		    // The cluster takes every file under eif_src recursively, except the compiler's
		    // EIFGENs output and version-control folders.
		    fw.write("      <cluster name=\"" + name + "\" location=\".\" recursive=\"true\">\n");
		    fw.write("         <file_rule>\n");
		    fw.write("            <exclude>/EIFGENs$</exclude>\n");
		    fw.write("            <exclude>/.svn$</exclude>\n");
		    fw.write("            <exclude>/CVS$</exclude>\n");
		    fw.write("         </file_rule>\n");
		    fw.write("      </cluster>\n");
		    fw.write("   </target>\n");
		    fw.write("</system>\n");
		    fw.flush();
		}
	}
	
	/**
	 * Creates missing parent directories or throws IOException, then copies through a 128000-byte
	 * buffer, overwriting an existing dest.
	 */
	private void copyFile(File src, File dest) throws IOException {
		if (!dest.getParentFile().exists() && !dest.getParentFile().mkdirs()) {
			throw new IOException("Creating the directory \"" + dest.getParentFile().getAbsolutePath() + "\" failed!");
		} else {
			try (InputStream inputStream = new FileInputStream(src);
					OutputStream outputStream = new FileOutputStream(dest)) {
				byte[] buf = new byte[128000];
				int len;
				while ((len = inputStream.read(buf)) >= 0) {
					outputStream.write(buf, 0, len);
				}
				outputStream.flush();
			}
		}
	}
	
	/**
	 * Mirrors srcDir into destDir recursively. The filter applies to files only, so every
	 * subdirectory is descended, while a destination subdirectory appears only when a file is
	 * copied into it; a null filter copies all files.
	 */
	private void copyFiles(File srcDir, File destDir, FileFilter filter) throws IOException {
		for (File f : srcDir.listFiles()) {
			if (f.isFile()) {
				if (filter == null || filter.accept(f)) {
					copyFile(f, new File(destDir, f.getName()));
				}
			} else {
				copyFiles(f, new File(destDir, f.getName()), filter);
			}
		}
	}
	
	/**
	 * Progress monitor handed to the workspace build. The builder's subTask calls serve as hooks
	 * to log which package is compiling and to report newly appeared problem markers.
	 */
	private class JavaBuilderMonitor extends NullProgressMonitor {
		
		/**
		 * Keeps one log line per package while subTask repeats with the same package.
		 */
		private String lastPackageName;
		/**
		 * Exception raised while reading markers, rethrown by compileToBytecode after the build.
		 */
		private Exception ex;
		private boolean hasErrors = false;
		
		public void subTask(String name) {
			int index = -1;
			// -true is searched first, so the package part starts after the first -true when
			// present, else after the first -false.
			if ((index = name.indexOf("-true")) > -1) {
				index += "-true".length();
			} else if ((index = name.indexOf("-false")) > -1) {
				index += "-false".length();
			}
			// For example, "src2-true/a/b" gives ".a.b", which is logged as "a.b". An empty rest
			// is the default package. Other callbacks, such as the last ones after the build, only
			// read the markers.
			String packageName = index == -1 ? null : name.substring(index).replaceAll("/", ".");
			if (packageName != null && !packageName.equals(lastPackageName)) {
				compilationLogger.log("Compiling " + (packageName.isEmpty() ? "[default package]" : packageName.substring(1)), 
						1);
				lastPackageName = packageName;
			}
			
			try {
				// Markers are read again on every callback, so each one is tagged J2EifProcessed
				// the first time it is seen and is never reported twice.
				for (IMarker problemMarker : javaProject.getProject().findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)) {
					if (problemMarker.getAttribute("J2EifProcessed", false)) {
						continue;
					}
					problemMarker.setAttribute("J2EifProcessed", true);
					StringBuffer sb = new StringBuffer();
					int severity = (Integer)problemMarker.getAttribute(IMarker.SEVERITY);
					if (severity == IMarker.SEVERITY_WARNING) {
						// A suppressed warning is already tagged, so it is dropped for good. An
						// error sets hasErrors while logging goes on.
						if (data.getSuppressWarnings()) {
							continue;
						}
						sb.append("Warning");
					} else if (severity == IMarker.SEVERITY_ERROR) {
						sb.append("Error");
						hasErrors = true;
					} else {
						sb.append("Unknown");
					}
					sb.append(": ").append(problemMarker.getResource().getName()).append(", line ");
					sb.append(problemMarker.getAttribute(IMarker.LINE_NUMBER)).append(": ");
					sb.append(problemMarker.getAttribute(IMarker.MESSAGE));
					compilationLogger.log(sb.toString(), 2);
				}
			} catch (Exception ex) {
				// Canceling the monitor asks the build to stop, and the stored exception surfaces
				// in compileToBytecode.
				this.ex = ex;
				this.setCanceled(true);
			}
		}
		
		public Exception getException() {
			return ex;
		}
		
		public boolean hasErrors() {
			return hasErrors;
		}
		
	}

}
