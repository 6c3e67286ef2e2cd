/*
 * Checked exception for frame operations. When built from only a cause, it turns that cause's
 * message and stack frames into its own message text. Its toString prints the class name, the
 * message and its own stack trace on separate lines.
 */
package com.dalvelor.frame;

public class FrameException extends Exception {

	public FrameException()
	{
		super();
	}

	public FrameException(
			String              message
			)
	{
		super(message);
	}

	/**
	 * Builds a message from the cause's message and its stack trace.
	 */
	static String get_cause_as_detailed_string(
			Throwable           cause
			)
	{
		StackTraceElement[] m_stack_trace_element
			= cause.getStackTrace();

		String ret =
			""
			+ "Message: " + cause.getMessage()
			;

		for (int i = 0; i < m_stack_trace_element.length; i++)
		{
			ret = ret
					+ "\n"
					+ "  "
					+ m_stack_trace_element[i]
								.getClassName()
					+ " "
					+ m_stack_trace_element[i]
								.getFileName()
					+ ":"
					+ m_stack_trace_element[i]
								.getLineNumber()
					;
		}

		return ret;
	}

	/**
	 * Only the text built from the cause is kept, so getCause() on an exception made here returns
	 * null; the two-argument constructor keeps the cause itself.
	 */
	public FrameException(
			Throwable           cause
			)
	{
		super(get_cause_as_detailed_string(cause));
	}

	public FrameException(
			String              message
			,Throwable           cause
			)
	{
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;

	public String toString()
	{
		StackTraceElement[] m_stack_trace_element_array
			= this.getStackTrace();

		String m_stack_trace_string = "";

		for (int i = 0; i < m_stack_trace_element_array.length; i++)
		{
			StackTraceElement m_stack_trace_element
				= m_stack_trace_element_array[i];

			m_stack_trace_string
				= m_stack_trace_string
				+ "\n"
				+ m_stack_trace_element;
		}

		// super.getClass() is the runtime class, so a subclass prints its own simple name in both
		// header lines.
		return 
			"\n"
			+ super.getClass().getSimpleName()
			+ ":"
			+ "\n"
			+ "  "
			+ getMessage()
			+ "\n"
			+ super.getClass().getSimpleName()
			+ " Stack Trace:"
			+ m_stack_trace_string;
	}
}
