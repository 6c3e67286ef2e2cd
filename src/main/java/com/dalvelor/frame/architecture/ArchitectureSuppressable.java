/*
 * Nestable suppression contract: suppress and unsuppress pair up, and callers can block on either
 * state.
 */
package com.dalvelor.frame.architecture;

public interface ArchitectureSuppressable
{
	public void suppress();
	public void unsuppress();
	
	public boolean get_is_suppressed();
	
	public void wait_until_unsuppressed();
	public void wait_until_suppressed();
}
