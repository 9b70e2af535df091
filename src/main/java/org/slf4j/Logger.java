/*
 * Declares the logging calls the app makes. Error, warning and info each have a plain form and a
 * form with a Throwable; debug and trace take a message only.
 */
package org.slf4j;

/**
 * The project's own logging interface (it borrows the SLF4J package name only);
 * {@link AndroidLogger} implements it over android.util.Log.
 */
public interface Logger {

  void error(String format);

  void error(String format, Throwable t);

  void warning(String format);

  void warning(String format, Throwable t);

  void info(String format);

  void info(String format, Throwable t);

  void debug(String format);

  void trace(String format);
}
