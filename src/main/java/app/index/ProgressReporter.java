/*
 * Callback receiving a named task's completed count out of a total.
 */
package app.index;

public interface ProgressReporter {
  void report(String name, int completed, int total);
}
