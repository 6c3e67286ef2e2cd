/*
 * Implements FrameReadable with a per-instance map from language name to phrase, and adds
 * shortcuts that store under fixed language keys.
 */
package com.dalvelor.frame.language;

import com.dalvelor.frame.reflect.ReflectiveObject;

import java.util.HashMap;
import java.util.Map;

public class ReadableReflectiveObject extends ReflectiveObject implements FrameReadable
{
	/**
	 * Putting a language again replaces its phrase, and looking up an absent language returns
	 * null.
	 */
	Map<String, String> language_phrase = new HashMap<String, String>();
	
	@Override
	public void put_language_phrase(String language, String phrase)
	{
		this.language_phrase.put(language, phrase);
	}

	@Override
	public String get_language_phrase(String language)
	{
		return this.language_phrase.get(language);
	}
	
	public void add_english(String english) throws com.dalvelor.frame.FrameRuntimeException
	{
		this.put_language_phrase("english", english);
	}

	public void add_korean(String korean) throws com.dalvelor.frame.FrameRuntimeException
	{
		this.put_language_phrase("korean", korean);
	}
}
