package ch.fennotec.j2eif.model.visitors;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Visitor to print a java parse tree to an xml file.
 * 
 */
public class XmlPrinter extends ASTVisitor {
	
	private FileWriter fileWriter;
	/**
	 * The first IOException is kept. Every later visit then writes nothing, and close() rethrows
	 * it.
	 */
	private IOException ex = null;
	
	/**
	 * Create a new XmlPrinter that will write it's XML into the given file.
	 * 
	 * @param outputFile The file to write to
	 * @throws IOException If the given file is incorrect or no rights to write
	 */
	public XmlPrinter(final File outputFile) throws IOException {
		fileWriter = new FileWriter(outputFile);
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#preVisit(org.eclipse.jdt.core.dom.ASTNode)
	 */
	@Override
	public void preVisit(final ASTNode node) {
		if (ex != null) {
			// an error occurred: do nothing...
			return;
		}
		
		try {
			// The element is named after the node class, for example "<MethodInvocation>".
			// preVisit opens it and postVisit closes it, so the nesting follows the tree.
			fileWriter.write("<" + node.getClass().getSimpleName() + ">\n");
			fileWriter.write("<source>\n");
			// This prints the whole subtree, so a parent's source repeats the text of all its
			// children.
			fileWriter.write(escapeXml(node.toString()));
			fileWriter.write("\n</source>\n");
			
			// print all properties starting with j2eif.
			for (Object keyObject : node.properties().keySet()) {
				// Property keys are assumed to be Strings. Any other key type throws
				// ClassCastException.
				String key = (String) keyObject;
				if (key.startsWith("j2eif.")) {
					printProperty(key, node.getProperty(key));
				}
			}
			
		} catch (IOException ex) {
			this.ex = ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#postVisit(org.eclipse.jdt.core.dom.ASTNode)
	 */
	@Override
	public void postVisit(final ASTNode node) {
		if (ex != null) {
			// an error occurred: do nothing...
			return;
		}
		
		try {
			fileWriter.write("</" + node.getClass().getSimpleName() + ">\n");
		} catch (IOException ex) {
			this.ex = ex;
		}
	}
	
	/**
	 * Close the writer an write the document to file. For every called
	 * file writer, there must be this method called to flush the contents to
	 * the file.
	 * @throws IOException anytime something goes wrong with an IO thing
	 */
	public void close() throws IOException {
		// This throws the error captured during the visit, so a failed write surfaces only here.
		if (ex != null) {
			// an error occurred: release the file, then throw the error
			fileWriter.close();
			throw ex;
		}
		
		fileWriter.flush();
		fileWriter.close();
	}
	
	/**
	 * Escape all the XML stuff in the given String.
	 * 
	 * @param s The String to escape
	 * @return The escaped string
	 */
	private String escapeXml(final String s) {
		// "&" must be replaced first. Otherwise the "&" in "&lt;" would become "&amp;lt;".
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
	/**
	 * Print the given property (and key) to the internal file writer.
	 * 
	 * @param key The key to use in the xml file
	 * @param property The property to write to the XML as the value
	 * @throws IOException anytime something goes wrong with an IO thing
	 */
	private void printProperty(final String key, final Object property) throws IOException {
		String propertyString;
		if (property instanceof ITypeBinding) {
			ITypeBinding typeBinding = (ITypeBinding) property;
			// An example value is "java.util.Map$Entry / java.util.Map.Entry". A null binary name
			// prints as "null".
			propertyString = typeBinding.getBinaryName() + " / " + typeBinding.getQualifiedName();
		} else if (property instanceof IBinding) {
			propertyString = ((IBinding) property).getName();
		} else {
			// Boolean flags print as "true", and constant values use their own toString().
			propertyString = property.toString();
		}
		
		// The key becomes the element name, so it must be a valid XML name. Dotted names like
		// "j2eif.boxing" are.
		fileWriter.write("<" + key + ">" + escapeXml(propertyString) + "</" + key + ">\n");
	}
	
}
