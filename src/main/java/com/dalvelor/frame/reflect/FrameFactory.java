/*
 * Builds and caches `FrameType` descriptions of Java classes by reflection.
 * `create_or_lookup_frame_type` holds one static lock and first asks `FrameTypeHandler` for a type
 * under the class's full name. On a miss it creates the type, registers it and adds the class's
 * usable public instance fields, resolving each field's type through the same method. It then
 * links a parent type when the superclass is a `ReflectiveObject`. The two `is_valid_*` predicates
 * decide which field types are kept.
 */
package com.dalvelor.frame.reflect;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.field.BigDecimalField;
import com.dalvelor.frame.reflect.field.BooleanField;
import com.dalvelor.frame.reflect.field.ByteField;
import com.dalvelor.frame.reflect.field.CharField;
import com.dalvelor.frame.reflect.field.DoubleField;
import com.dalvelor.frame.reflect.field.FloatField;
import com.dalvelor.frame.reflect.field.FrameRelativeTimeField;
import com.dalvelor.frame.reflect.field.FrameTimeField;
import com.dalvelor.frame.reflect.field.IntField;
import com.dalvelor.frame.reflect.field.LongField;
import com.dalvelor.frame.reflect.field.MapField;
import com.dalvelor.frame.reflect.field.ObjectField;
import com.dalvelor.frame.reflect.field.SetField;
import com.dalvelor.frame.reflect.field.ShortField;
import com.dalvelor.frame.reflect.field.StringField;
import com.dalvelor.frame.time.FrameRelativeTime;
import com.dalvelor.frame.time.FrameTime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameFactory {
 	/**
 	 * Shared by every call to `create_or_lookup_frame_type`. It must be reentrant because that
 	 * method recurses into itself, through field types and superclasses, while still holding the
 	 * lock.
 	 */
 	static Lock frame_type_creation_lock = new ReentrantLock();

	/**
	 * Returns true when `c` is one of the listed classes, directly implements `Map` or `Set`, or
	 * has a superclass chain that reaches a listed class. A null class, such as the superclass of
	 * an interface or of a primitive, ends the recursion with false.
	 */
	public static boolean is_valid_primitive_class(Class<?> c) {
		boolean result = false;
		if (c != null) {
			if ((c == byte.class)
					|| (c == short.class)
					|| (c == int.class)
					|| (c == long.class)
					|| (c == float.class)
					|| (c == double.class)
					|| (c == boolean.class)
					|| (c == char.class)
					|| (c == Object.class)
					|| (c == String.class)
					|| (c == BigDecimal.class)
					|| (c == Boolean.class)
					|| (c == FrameTime.class)
					|| (c == FrameRelativeTime.class)
					|| (c == Set.class)
					|| (c == Map.class)
					|| (c == ByteField.class)
					|| (c == ShortField.class)
					|| (c == IntField.class)
					|| (c == LongField.class)
					|| (c == FloatField.class)
					|| (c == DoubleField.class)
					|| (c == BooleanField.class)
					|| (c == CharField.class)
					|| (c == FrameTimeField.class)
					|| (c == FrameRelativeTimeField.class)
					|| (c == ObjectField.class)
					|| (c == StringField.class)
					|| (c == BigDecimalField.class)
					|| (c == SetField.class)
					|| (c == MapField.class))
				result = true;
			else {
				// `getInterfaces` returns only the interfaces `c` declares itself. An interface
				// inherited through a superclass is caught by the recursion below. For example,
				// `TreeMap` is found through its superclass `AbstractMap`, which implements `Map`
				// directly.
				Class<?>[] interface_array = c.getInterfaces();
				for (int i = 0; i < interface_array.length; i++) {
					if ((interface_array[i] == Map.class) ||
							(interface_array[i] == Set.class))
						return true;
				}
				Class<?> superclass = c.getSuperclass();
				if (is_valid_primitive_class(superclass))
					result = true;
				else
					result = false;
			}
		}
		return result;
	}

	/**
	 * Walks `c`'s superclass chain and returns true once it meets `ReflectiveObject` itself. Null,
	 * interfaces, primitives and chains that end at `Object` give false.
	 */
	public static boolean is_valid_reflective_object(Class<?> c) {
		boolean result = false;
		if (c != null) {
			if (c == ReflectiveObject.class)
				result = true;
			else {
				Class<?> superclass = c.getSuperclass();
				if (is_valid_reflective_object(superclass))
					result = true;
				else
					result = false;
			}
		}
		return result;
	}

	/**
	 * Adds every public non-static field of `c` whose type passes one of the two predicates, then
	 * repeats for superclasses, stopping before `Object` or `ReflectiveObject`. Fields of other
	 * types are skipped silently. Subclass fields are added first, so a public field name declared
	 * again in a superclass makes `add_field` throw.
	 */
	public static void add_fields_to_frame_type_from_class(FrameType frame_type, Class<?> c) throws FrameRuntimeException {
		Field[] field_array = c.getDeclaredFields();
		for (int i = 0; i < field_array.length; i++) {
			Field field = field_array[i];
			int field_modifiers = field.getModifiers();
			if (((field_modifiers & Modifier.PUBLIC)!= 0) &&
					((field_modifiers & Modifier.STATIC) == 0)) {
				String field_name = field. getName();
				Class<?> field_class = field.getType();
				if (is_valid_primitive_class(field_class)) {
					FrameType field_frame_type = create_or_lookup_frame_type(field_class);
					// Frame types are shared through the registry, so this marks the field's type
					// as primitive for every place it is used, not just this field.
					field_frame_type.set_primitive(true);
 				frame_type.add_field(field_name, field_frame_type);
				} else if (is_valid_reflective_object(field_class)) {
					FrameType field_frame_type = create_or_lookup_frame_type(field_class);
					frame_type.add_field(field_name, field_frame_type);
				}
			}
		}
		// Fields of `Object` and `ReflectiveObject` are never added, since the walk stops below
		// them.
		Class<?> superclass = c.getSuperclass();
		if ((superclass != null) &&
			(superclass != Object.class) &&
			(superclass != ReflectiveObject.class))
			add_fields_to_frame_type_from_class(frame_type, superclass);
	}

	/**
	 * Returns the registered type for `c`, creating it on first request. Later calls with the same
	 * class return that same instance.
	 */
	public static FrameType create_or_lookup_frame_type(Class<?> c) throws FrameRuntimeException {
		FrameType frame_type;
    frame_type_creation_lock.lock();
    try {
      String c_name = c.getName();
      frame_type = FrameTypeHandler.try_lookup_type(c_name);
      if (frame_type == null) {
        frame_type = new FrameType(c);
        // Registering before the fields are walked lets a class whose fields refer back to itself,
        // directly or through another class, find this entry on lookup instead of recursing
        // without end.
        FrameTypeHandler.add_type(frame_type);
        add_fields_to_frame_type_from_class(frame_type, c);
        Class<?> superclass = c.getSuperclass();
        // `ReflectiveObject` itself passes this test. A direct subclass therefore gets
        // `ReflectiveObject`'s own frame type as its parent, and that type is built by this same
        // call.
        if (is_valid_reflective_object(superclass)) {
          FrameType parent_frame_type = create_or_lookup_frame_type(superclass);
          frame_type.add_parent(parent_frame_type);
        }
      }
    } finally {
      frame_type_creation_lock.unlock();
    }
		return frame_type;
	}
}
