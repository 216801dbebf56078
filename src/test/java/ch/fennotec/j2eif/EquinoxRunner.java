/*
 * Acts as a JUnit runner by building a BlockJUnit4ClassRunner around the test class as loaded
 * inside the OSGi framework, and passing description and run on to it. boot starts Equinox at most
 * once, guarded by a static field, so every test class using this runner shares one framework,
 * workspace and configuration area. JUnit's packages are exported from the system bundle, so the
 * test code inside the framework and the runner outside use the same JUnit classes.
 */
package ch.fennotec.j2eif;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs a test class inside Equinox, where the workspace and JDT's Java model live. The framework
 * boots once per JVM with every bundle of the test class path, the project bundle from
 * target/classes and the tests as its fragment from target/test-classes; the test class is then
 * loaded from the project bundle and run there.
 */
public class EquinoxRunner extends Runner {

	/**
	 * Null until the first boot, and still null afterwards if no bundle has the symbolic name
	 * ch.fennotec.j2eif; the constructor then fails with a NullPointerException at loadClass.
	 */
	private static Bundle host;

	private final Runner delegate;

	public EquinoxRunner(Class<?> testClass) throws Exception {
		delegate = new BlockJUnit4ClassRunner(boot().loadClass(testClass.getName()));
	}

	/**
	 * Synchronized so that two runners created at once cannot both start the framework.
	 */
	private static synchronized Bundle boot() throws Exception {
		if (host != null) {
			return host;
		}
		// Falls back to java.class.path when the Surefire property is not set.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		StringBuilder bundles = new StringBuilder();
		for (String entry : classPath.split(File.pathSeparator)) {
			File f = new File(entry);
			String name = f.getName();
			// Directories, the framework's own jar and jars without a Bundle-SymbolicName are
			// skipped.
			if (!f.isFile() || name.startsWith("org.eclipse.osgi-") || !isBundle(f)) {
				continue;
			}
			// Felix SCR starts at level 1, Equinox common at 2 and the core runtime at the default
			// level 4 set below; other bundles are installed without a start mark.
			String start = name.startsWith("org.apache.felix.scr-") ? "@1:start"
					: name.startsWith("org.eclipse.equinox.common-") ? "@2:start"
					: name.startsWith("org.eclipse.core.runtime-") ? "@start" : "";
			bundles.append("reference:").append(f.toURI()).append(start).append(",");
		}
		bundles.append("reference:").append(new File("target/test-classes").toURI()).append(",");
		bundles.append("reference:").append(new File("target/classes").toURI());

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("osgi.instance.area", Files.createTempDirectory("j2eif-workspace").toUri().toString());
		properties.put("osgi.configuration.area", Files.createTempDirectory("j2eif-configuration").toUri().toString());
		// Keeps the framework running after startup returns, since the tests run later.
		properties.put("osgi.noShutdown", "true");
		// Boots the framework and its bundles without running an Eclipse application.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("org.osgi.framework.system.packages.extra",
				"org.junit,org.junit.runner,org.junit.runners,org.junit.runners.model");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		// If several bundles had the symbolic name, the last one found would be kept.
		for (Bundle bundle : context.getBundles()) {
			if ("ch.fennotec.j2eif".equals(bundle.getSymbolicName())) {
				host = bundle;
			}
		}
		return host;
	}

	private static boolean isBundle(File jar) throws Exception {
		try (JarFile jarFile = new JarFile(jar)) {
			return jarFile.getManifest() != null
					&& jarFile.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null;
		}
	}

	@Override
	public Description getDescription() {
		return delegate.getDescription();
	}

	@Override
	public void run(RunNotifier notifier) {
		delegate.run(notifier);
	}
}
