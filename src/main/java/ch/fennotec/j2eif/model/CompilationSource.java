/*
 * Wraps a JDT compilation unit, reads its package name once at construction, and collects the
 * ASTSource objects made from it, which ask it for their names. getName joins the package, with
 * dots turned into slashes, and the unit's element name; for example, package a.b and unit X.java
 * give a/b/X.java.
 */
package ch.fennotec.j2eif.model;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageDeclaration;

public class CompilationSource {
	private boolean breakpoint = false;
	private ICompilationUnit compilationUnit;
	/**
	 * getAstList returns this live list, so callers add entries through it.
	 */
	private List<ASTSource> asts = new LinkedList<ASTSource>();
	private String packageName = null;

	public CompilationSource(ICompilationUnit compilationUnit) {
		this.compilationUnit = compilationUnit;
		// A JDT error or more than one package declaration is only printed; packageName then stays
		// null, so getName returns the bare unit name.
		try {
			IPackageDeclaration[] packageDeclarations = compilationUnit.getPackageDeclarations();
			if (packageDeclarations.length == 1) {
				packageName = packageDeclarations[0].getElementName();
			}
			else if (packageDeclarations.length > 1) {
				throw new Exception("Multiple package declarations in \"" + compilationUnit.getElementName() + "\"?!");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean getBreakpoint() {
		return breakpoint;
	}

	public void setBreakpoint(boolean breakpoint) {
		this.breakpoint = breakpoint;
	}

	public String getName() {
		StringBuffer sb = new StringBuffer();
		if (packageName != null) {
			sb.append(packageName.replaceAll("\\.", "/"));
			sb.append("/");
		}
		sb.append(compilationUnit.getElementName());
		return sb.toString();
	}

	public String getPackageName() {
		return packageName;
	}

	public File getFileSystemFile() {
		return compilationUnit.getResource().getLocation().toFile();
	}

	public ICompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	public List<ASTSource> getAstList() {
		return asts;
	}
}
