/*
 * Holds a translation project's inputs, output options and settings in memory, and stores them in
 * an XML file. Callers fill it through the add and set methods, and save turns it into a
 * J2EifProject document with Input, Output, Settings and Compilation sections. load reads such a
 * file with SAX and feeds each recognized element back through the same add and set methods, so
 * their duplicate checks and trimming also apply to loaded data, except for static imports, which
 * are added directly. Insertion-ordered collections make save write entries in the order they were
 * added, and load rebuilds them in file order.
 */
package ch.fennotec.j2eif.control;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectData {
	// Input
	private Map<File, Boolean> sourceEntries = new LinkedHashMap<File, Boolean>();
	/**
	 * Library paths in insertion order; the set rejects repeats, which addLibraryEntry turns into
	 * an error.
	 */
	private Set<File> libraryEntries = new LinkedHashSet<File>();
	// Output
	private boolean createEiffelSource;
	/**
	 * Null means no directory is set; the setter stores null for null or blank text, and save then
	 * leaves the attribute out.
	 */
	private File eiffelSourceDirectory;
	private boolean createBinary;
	private File binaryDirectory;
	/**
	 * Trimmed class name, or null when none was given.
	 */
	private String binaryMainClass;
	// Settings
	private boolean enableAssertions;
	private boolean suppressWarnings;
	private boolean disableOptimization;
	/**
	 * One entry per non-blank line of the text passed to setStaticImports; order is kept and
	 * repeats are dropped.
	 */
	private Set<String> staticImports = new LinkedHashSet<String>();
	private boolean beepWhenDone;

	/**
	 * Rejects a path that is already present instead of overwriting its flag, so a project file
	 * with a repeated SourceEntry makes load fail.
	 */
	public void addSourceEntry(File entryPath, boolean onlyReferenced) {
		if (sourceEntries.containsKey(entryPath)) {
			throw new IllegalArgumentException("Source entry \"" + entryPath + "\" exists already");
		}
		sourceEntries.put(entryPath, onlyReferenced);
	}

	/**
	 * Returns the live map, not a copy, so changes made through it alter this object and are
	 * written by the next save.
	 */
	public Map<File, Boolean> getSourceEntries() {
		return sourceEntries;
	}

	public void addLibraryEntry(File entryPath) {
		// Set.add returns false when the path is already present, which is reported as an error
		// instead of being ignored.
		if (libraryEntries.add(entryPath) == false) {
			throw new IllegalArgumentException("Library entry \"" + entryPath + "\" exists already");
		}
	}

	public Set<File> getLibraryEntries() {
		// Live set, not a copy.
		return libraryEntries;
	}

	public void setCreateEiffelSource(boolean createEiffelSource) {
		this.createEiffelSource = createEiffelSource;
	}

	public boolean getCreateEiffelSource() {
		return createEiffelSource;
	}

	/**
	 * Null and all-whitespace text both clear the directory; other text is trimmed first, so " out
	 * " becomes File("out"), still relative until save makes it absolute.
	 */
	public void setEiffelSourceDirectory(String eiffelSourceDirectory) {
		if (eiffelSourceDirectory == null) {
			this.eiffelSourceDirectory = null;
		}
		else {
			eiffelSourceDirectory = eiffelSourceDirectory.trim();
			this.eiffelSourceDirectory = eiffelSourceDirectory.isEmpty() ? null : new File(eiffelSourceDirectory);
		}
	}

	public File getEiffelSourceDirectory() {
		return eiffelSourceDirectory;
	}

	public void setCreateBinary(boolean createBinary) {
		this.createBinary = createBinary;
	}

	public boolean getCreateBinary() {
		return createBinary;
	}

	/**
	 * Same rules as setEiffelSourceDirectory: null or blank clears it, other text is trimmed into
	 * a File.
	 */
	public void setBinaryDirectory(String binaryDirectory) {
		if (binaryDirectory == null) {
			this.binaryDirectory = null;
		}
		else {
			binaryDirectory = binaryDirectory.trim();
			this.binaryDirectory = binaryDirectory.isEmpty() ? null : new File(binaryDirectory);
		}
	}

	public File getBinaryDirectory() {
		return binaryDirectory;
	}

	/**
	 * Trims the name and stores null for blank input, so save writes no binaryMainClass attribute
	 * for it.
	 */
	public void setBinaryMainClass(String binaryMainClass) {
		if (binaryMainClass == null) {
			this.binaryMainClass = null;
		}
		else {
			binaryMainClass = binaryMainClass.trim();
			this.binaryMainClass = binaryMainClass.isEmpty() ? null : binaryMainClass;
		}
	}

	public String getBinaryMainClass() {
		return binaryMainClass;
	}

	public void setEnableAssertions(boolean enableAssertions) {
		this.enableAssertions = enableAssertions;
	}

	public boolean getEnableAssertions() {
		return enableAssertions;
	}

	public void setSuppressWarnings(boolean suppressWarnings) {
		this.suppressWarnings = suppressWarnings;
	}

	public boolean getSuppressWarnings() {
		return suppressWarnings;
	}

	public void setDisableOptimization(boolean disableOptimization) {
		this.disableOptimization = disableOptimization;
	}

	public boolean getDisableOptimization() {
		return disableOptimization;
	}

	/**
	 * Replaces the whole set. Each line (CRLF or LF separated) is trimmed, blank lines are dropped and the
	 * set removes duplicates. For example, " a\r\n\r\nb \r\na" gives [a, b].
	 */
	public void setStaticImports(String staticImports) {
		// Clearing first means a null or blank argument empties the set instead of keeping the
		// previous entries.
		this.staticImports.clear();
		if (staticImports == null) {
			return;
		}
		staticImports = staticImports.trim();
		if (staticImports.isEmpty()) {
			return;
		}
		for (String s : staticImports.split("\r?\n")) {
			s = s.trim();
			if (!s.isEmpty()) {
				this.staticImports.add(s);
			}
		}
	}

	public Set<String> getStaticImports() {
		// Live set; load adds to it directly.
		return staticImports;
	}

	public void setBeepWhenDone(boolean beepWhenDone) {
		this.beepWhenDone = beepWhenDone;
	}

	public boolean getBeepWhenDone() {
		return beepWhenDone;
	}

	public void save(File f) throws Exception {
		// The whole DOM is built before the output file is opened, so an error while building it
		// leaves the existing file untouched.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("J2EifProject");
		document.appendChild(root);
		// Input
		Element inputElement = document.createElement("Input");
		for (Map.Entry<File, Boolean> tmp : sourceEntries.entrySet()) {
			Element e = document.createElement("SourceEntry");
			// Paths are written absolute, so a relative path is fixed against the current working
			// directory at save time and loads back as absolute.
			e.setAttribute("path", tmp.getKey().getAbsolutePath());
			// Boolean.toString gives "true" or "false", which matches load's test of
			// "true".equals.
			e.setAttribute("onlyReferenced", tmp.getValue().toString());
			inputElement.appendChild(e);
		}
		for (File tmp : libraryEntries) {
			Element e = document.createElement("LibraryEntry");
			e.setAttribute("path", tmp.getAbsolutePath());
			inputElement.appendChild(e);
		}
		root.appendChild(inputElement);
		// Output
		Element outputElement = document.createElement("Output");
		outputElement.setAttribute("createEiffelSource", "" + this.createEiffelSource);
		// A null directory is left out rather than written empty; on load the missing attribute
		// reaches the setter as null and stays null.
		if (eiffelSourceDirectory != null) {
			outputElement.setAttribute("eiffelSourceDirectory", this.eiffelSourceDirectory.getAbsolutePath());
		}
		outputElement.setAttribute("createBinary", "" + this.createBinary);
		if (binaryDirectory != null) {
			outputElement.setAttribute("binaryDirectory", this.binaryDirectory.getAbsolutePath());
		}
		if (binaryMainClass != null) {
			outputElement.setAttribute("binaryMainClass", this.binaryMainClass);
		}
		root.appendChild(outputElement);
		// Settings
		Element settingsElement = document.createElement("Settings");
		settingsElement.setAttribute("enableAssertions", "" + enableAssertions);
		settingsElement.setAttribute("suppressWarnings", "" + suppressWarnings);
		settingsElement.setAttribute("disableOptimization", "" + disableOptimization);
		// Each import becomes its own StaticImport element inside Settings, which load's
		// StaticImport case reads back one by one.
		for (String tmp : staticImports) {
			Element e = document.createElement("StaticImport");
			e.setAttribute("class", tmp);
			settingsElement.appendChild(e);
		}
		root.appendChild(settingsElement);
		// Compilation
		Element compilationElement = document.createElement("Compilation");
		compilationElement.setAttribute("beepWhenDone", "" + beepWhenDone);
		root.appendChild(compilationElement);
		// Write file
		try (FileOutputStream fos = new FileOutputStream(f)) {
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			// Indentation only adds whitespace between elements; load reads nothing but
			// attributes, so it does not change what is read back.
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(new DOMSource(document), new StreamResult(fos));
			fos.flush();
		}
	}

	/**
	 * Returns a new object built from the file; anything missing keeps its default: booleans
	 * false, because "true".equals(null) is false, directories and main class null, collections
	 * empty. Parser errors and duplicate-entry exceptions reach the caller.
	 */
	public static ProjectData load(File f) throws Exception {
		final ProjectData data = new ProjectData();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Don't resolve external entities or DTDs from project files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		// The handler matches on qName alone and does not check nesting, so a known element counts
		// wherever it appears, and other elements such as J2EifProject and Input are skipped.
		saxParser.parse(f, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if ("SourceEntry".equals(qName)) {
					// An entry without a path attribute makes new File(null) throw
					// NullPointerException, which ends the load.
					data.addSourceEntry(new File(attributes.getValue("path")), "true".equals(attributes.getValue("onlyReferenced")));
				}
				else if ("LibraryEntry".equals(qName)) {
					data.addLibraryEntry(new File(attributes.getValue("path")));
				}
				else if ("Output".equals(qName)) {
					data.setCreateEiffelSource("true".equals(attributes.getValue("createEiffelSource")));
					data.setEiffelSourceDirectory(attributes.getValue("eiffelSourceDirectory"));
					data.setCreateBinary("true".equals(attributes.getValue("createBinary")));
					data.setBinaryDirectory(attributes.getValue("binaryDirectory"));
					data.setBinaryMainClass(attributes.getValue("binaryMainClass"));
				}
				else if ("Settings".equals(qName)) {
					data.setEnableAssertions("true".equals(attributes.getValue("enableAssertions")));
					data.setSuppressWarnings("true".equals(attributes.getValue("suppressWarnings")));
					data.setDisableOptimization("true".equals(attributes.getValue("disableOptimization")));
				}
				else if ("StaticImport".equals(qName)) {
					// Adds the attribute value as written, skipping setStaticImports' trimming and
					// blank-line filtering; repeated values collapse in the set.
					data.staticImports.add(attributes.getValue("class"));
				}
				else if ("Compilation".equals(qName)) {
					data.setBeepWhenDone("true".equals(attributes.getValue("beepWhenDone")));
				}
			}
		});
		return data;
	}
}
