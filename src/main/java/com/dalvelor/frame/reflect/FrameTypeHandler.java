/*
 * Process-wide registry mapping a class's full name to its `FrameType`, kept in an unsynchronized
 * static `HashMap`. `FrameFactory` calls it only while holding its creation lock. `add_type`
 * rejects a name already present, `try_lookup_type` returns null for an unknown name and
 * `lookup_type` throws instead.
 */
package com.dalvelor.frame.reflect;

import com.dalvelor.frame.FrameRuntimeException;

import java.util.HashMap;
import java.util.Map;

public class FrameTypeHandler {
	static Map<String, FrameType> frame_type_name_map = new HashMap<String, FrameType>();

	public static void add_type(FrameType frame_type) throws FrameRuntimeException {
		if (frame_type_name_map.containsKey(frame_type.get_java_class().getName()))
			throw new FrameRuntimeException("frame_type.name (" + frame_type.get_java_class().getName() + ") already in FrameTypeHandler");
		else
			frame_type_name_map.put(frame_type.get_java_class().getName(), frame_type);
	}

	public static FrameType try_lookup_type(String name) throws FrameRuntimeException {
		return frame_type_name_map.get(name);
	}

	public static FrameType lookup_type(String name) throws FrameRuntimeException {
		FrameType frame_type = try_lookup_type(name);
		if (frame_type == null)
			throw new FrameRuntimeException("frame_type (" + name + ") does not exist.");
		else
			return frame_type;
	}

}
