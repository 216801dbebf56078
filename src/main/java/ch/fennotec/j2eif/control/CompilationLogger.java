/*
 * Callback that receives progress messages with a level number and the run's final outcome.
 */
package ch.fennotec.j2eif.control;

public interface CompilationLogger {
	
	public void log(String message, int level);
	
	public void compilationDone(boolean successful);
	
}
