package ch.ethz.ssh2.log;

import java.util.logging.Level;

/**
 * The new logging interface used by SSH-2 for Java. Keep it small
 * and KISS.
 * 
 */
public class Logger {

	/*
	 * We facade the java.util.logging Logger, but you can easily
	 * re-implement all logger methods using another logging library.
	 * There are only a few methods...
	 */
	private java.util.logging.Logger delegate;
	
	/**
	 * The static global enable/disable logging switch. Set it early and
	 * do not change it while multiple threads are active.
	 */
	public static volatile boolean enabled = false;
	
	/**
	 * Each call builds a new wrapper, but java.util.logging hands back the same named delegate for
	 * the same class name.
	 */
	public static Logger getLogger(Class<?> x)
	{
		return new Logger(x);
	}

	public Logger(Class<?> x)
	{
		// The delegate is named after the fully qualified class name, so java.util.logging level
		// settings per package or class apply here.
		delegate = java.util.logging.Logger.getLogger(x.getName());
	}
	
	public boolean isDebugEnabled()
	{	
		/* Only check delegate if we have really been enabled, otherwise
		 * the call might already be considered expensive (e.g., some
		 * operation is somewhere defined to only fetch a log message iff
		 * debug is enabled).
		 */
		
		if(enabled && delegate.isLoggable(Level.FINER))
			return true;
		
		return false;
	}
	
	/**
	 * Written at FINE, and only when both the global switch and the delegate's own level allow it.
	 */
	public void debug(String message) {
		// Also check global enable flag
		if(enabled)
			delegate.fine(message);
	}
	
	public boolean isInfoEnabled()
	{	
		/* Only check delegate if we have really been enabled, otherwise
		 * the call might already be considered expensive (e.g., some
		 * operation is somewhere defined to only fetch a log message iff
		 * info is enabled).
		 */
		
		if(enabled && delegate.isLoggable(Level.FINE))
			return true;
		
		return false;
	}
	
	public void info(String message) {
		// Also check global enable flag
		if(enabled)
			delegate.info(message);
	}
	
	public boolean isWarningEnabled()
	{	
		/* Only check delegate if we have really been enabled, otherwise
		 * the call might already be considered expensive (e.g., some
		 * operation is somewhere defined to only fetch a log message iff
		 * warning is enabled).
		 */
		
		if(enabled && delegate.isLoggable(Level.WARNING))
			return true;
		
		return false;
	}
	
	public void warning(String message) {
		// Also check global enable flag
		if(enabled)
			delegate.warning(message);
	}
}
