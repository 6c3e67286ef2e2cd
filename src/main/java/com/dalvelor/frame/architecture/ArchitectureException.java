/*
 * Exception for missing or conflicting parts of the hierarchy; it is unchecked, since methods such
 * as invoke_agency_command throw it without declaring it.
 */
package com.dalvelor.frame.architecture;

import com.dalvelor.frame.FrameRuntimeException;

public class ArchitectureException extends FrameRuntimeException
{
	private static final long serialVersionUID = 1L;

	public ArchitectureException() { }
	public ArchitectureException(String message) { super(message); }
	public ArchitectureException(Throwable cause) { super(cause); }
	public ArchitectureException(String message, Throwable cause) { super(message, cause); }
}
