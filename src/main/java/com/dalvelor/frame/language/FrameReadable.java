/*
 * Declares storing and looking up one phrase per language name.
 */
package com.dalvelor.frame.language;

public interface FrameReadable
{
	public void put_language_phrase(String language, String phrase);
	public String get_language_phrase(String language);
}
