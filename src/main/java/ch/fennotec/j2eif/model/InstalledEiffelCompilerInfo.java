/*
 * Finds an installed Eiffel compiler. getInstance creates one shared instance on its first call.
 * Its constructor probes the registry keys Eiffel63 through Eiffel69 and keeps the first ec.exe
 * that passes the checks in getCompilerFromRegistry. isUsableCompilerPresent and getEiffelCompiler
 * then report the result; if nothing passes, the compiler stays null.
 */
package ch.fennotec.j2eif.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstalledEiffelCompilerInfo {
	
	/**
	 * Compared part by part with the four dotted parts in the output of ec -version.
	 */
	private static final int[] MINIMUM_VERSION = new int[] { 6, 3, 7, 5403 };
	private static final String EC_PATH = "studio/spec/windows/bin/ec.exe";

	private File ec;
	private static InstalledEiffelCompilerInfo instance;
	
	public String getRequiredMinimumVersion() {
		StringBuffer sb = new StringBuffer();
		for (int tmp : MINIMUM_VERSION) {
			sb.append(".").append(tmp);
		}
		// Each part gets a leading dot, and the first dot is then dropped, giving "6.3.7.5403".
		return sb.substring(1);
	}
	
	public boolean isUsableCompilerPresent() {
		if (this.ec != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public File getEiffelCompiler() {
		return this.ec;
	}
	
	private InstalledEiffelCompilerInfo() {
		try {
			// Each key is tried both directly and under Wow6432Node. An exception ends the whole
			// search, so later keys are not tried.
			for (int i = 3; i <= 9; i++) {
				String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ISE\\Eiffel6" + i;
				this.ec = getCompilerFromRegistry(key);
				if (this.ec != null) {
					return;
				}
				key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ISE\\Eiffel6" + i;
				this.ec = getCompilerFromRegistry(key);
				if (this.ec != null) {
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns ec.exe only if the key gives an ISE_EIFFEL folder where it exists, ISE_C_COMPILER is
	 * msc, and ec -version reports at least the minimum version; otherwise returns null.
	 */
	private static File getCompilerFromRegistry(String key) throws Exception {
		File ec = null;
		boolean isMscCompiler = false;
		
		Process p = Runtime.getRuntime().exec("reg query " + key);
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		
		Pattern iseEiffelPattern = Pattern.compile("\\s+ISE_EIFFEL\\s+REG_SZ\\s+(.+)");
		Pattern cCompilerPattern = Pattern.compile("\\s+ISE_C_COMPILER\\s+REG_SZ\\s+(.+)");
		for	(String line = br.readLine(); line != null; line = br.readLine()) {
			Matcher m;
			// Only the first ISE_EIFFEL line counts, and once msc has been seen, later C compiler
			// lines are not checked.
			if (ec == null && (m = iseEiffelPattern.matcher(line)).matches()) {
				ec = new File(m.group(1), EC_PATH);
			} else if (!isMscCompiler) {
				Matcher m1 = cCompilerPattern.matcher(line);
				if (m1.matches()) {
					isMscCompiler = m1.group(1).equals("msc");
				}
			}
		}
		
		br.close();
		p.waitFor();
		
		if (ec == null || !ec.exists() || !isMscCompiler) {
			return null;
		} else {
			String ecVersion = null;
			p = Runtime.getRuntime().exec(new String[] { ec.getAbsolutePath(), "-version" });
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			Pattern versionPattern = Pattern.compile("version (\\S*)");
			for	(String line = br.readLine(); line != null; line = br.readLine()) {
				if (ecVersion == null) {
					Matcher m = versionPattern.matcher(line);
					if (m.find()) {
						ecVersion = m.group(1);
					}
				}
			}

			br.close();
			p.waitFor();
			
			if (ecVersion == null) {
				return null;
			}
			
			String[] versionParts = ecVersion.split("\\.");
			// A version with a different number of parts, such as "6.3", is rejected.
			if (versionParts.length != MINIMUM_VERSION.length) {
				return null;
			}
			
			// The first differing part decides
			for (int i = 0; i < MINIMUM_VERSION.length; i++) {
				int tmp = Integer.parseInt(versionParts[i]);
				if (tmp > MINIMUM_VERSION[i]) {
					break;
				}
				if (tmp < MINIMUM_VERSION[i]) {
					return null;
				}
			}
			
			return ec;
		}
	}
	
	/**
	 * Created on the first call and reused after that, so the registry is queried only once.
	 */
	public static InstalledEiffelCompilerInfo getInstance() {
		if (instance == null) {
			instance = new InstalledEiffelCompilerInfo();
		}
		return instance;
	}

}
