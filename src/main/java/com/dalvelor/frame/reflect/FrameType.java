/*
 * Describes one Java class for the frame system: its class, a primitive flag, its parent types and
 * a map from field name to the field's frame type, all filled in by `FrameFactory`.
 * `create_new_instance` makes a `ReflectiveObjectFrame` for an object, and `init_new_instance`
 * copies the current value of each described field into it. Along the way, field wrappers are
 * unwrapped to plain values and nested reflective objects are replaced by their frames.
 * `inherits_from` walks the parent graph and backs `is_instance`. `initialize_frame_reflection`
 * tells each `ReflectiveField` held by an object the name of the field it sits in.
 */
package com.dalvelor.frame.reflect;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.reflect.field.BigDecimalField;
import com.dalvelor.frame.reflect.field.BigIntegerField;
import com.dalvelor.frame.reflect.field.BooleanField;
import com.dalvelor.frame.reflect.field.ByteField;
import com.dalvelor.frame.reflect.field.CharField;
import com.dalvelor.frame.reflect.field.DoubleField;
import com.dalvelor.frame.reflect.field.FloatField;
import com.dalvelor.frame.reflect.field.FrameRelativeTimeField;
import com.dalvelor.frame.reflect.field.FrameSymbolField;
import com.dalvelor.frame.reflect.field.FrameTimeField;
import com.dalvelor.frame.reflect.field.FrameUniqueIdentifierField;
import com.dalvelor.frame.reflect.field.IntField;
import com.dalvelor.frame.reflect.field.LongField;
import com.dalvelor.frame.reflect.field.MapField;
import com.dalvelor.frame.reflect.field.ObjectField;
import com.dalvelor.frame.reflect.field.ReflectiveField;
import com.dalvelor.frame.reflect.field.SetField;
import com.dalvelor.frame.reflect.field.ShortField;
import com.dalvelor.frame.reflect.field.StringField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FrameType {
	Class<?> java_class;
	/**
	 * Set by `FrameFactory` when this type is used as the type of a field that passed the
	 * primitive-class test.
	 */
	boolean primitive;
	List<FrameType> parents;
	/**
	 * A `HashMap`, so `init_new_instance` visits fields in hash order, not declaration order.
	 */
	Map<String, FrameType> field;

	public FrameType(Class<?> java_class) {
		this.java_class = java_class;
		this.primitive = false;
		this.parents = new LinkedList<FrameType>();
		this.field = new HashMap<String, FrameType>();
	}

	public Class<?> get_java_class() {
		return java_class;
	}

	public boolean get_primitive() throws FrameRuntimeException {
		return primitive;
	}

	public void set_primitive(boolean primitive) throws FrameRuntimeException {
		this.primitive = primitive;
	}

	public List<FrameType> get_parents() {
		return this.parents;
	}

	public void add_parent(FrameType parent) {
		this.parents.add(parent);
	}

	/**
	 * `FrameType` does not override `equals`, so this removes the first entry that is the same
	 * instance.
	 */
	public void remove_parent(FrameType parent) {
		this.parents.remove(parent);
	}

	/**
	 * True when the object's own frame type is this type or descends from it through parent links.
	 */
	public boolean is_instance(ReflectiveObject reflective_object) {
		FrameType reflective_object_frame_type = reflective_object.get_frame_type();
		return reflective_object_frame_type.inherits_from(this);
	}

	/**
	 * A second field with the same name throws, and the first mapping is kept.
	 */
	public void add_field(String field_name, FrameType field_frame_type) throws FrameRuntimeException {
		if (this.field.containsKey(field_name))
			throw new FrameRuntimeException("FrameType already contains field of same name (" + field_name + ")");
		else
			this.field.put(field_name, field_frame_type);
	}

	/**
	 * Searches `c`'s declared fields of any visibility, then each superclass up to but not
	 * including `Object` and `ReflectiveObject`. When no class has the field, the
	 * `NoSuchFieldException` from the last class searched is thrown.
	 */
	public static Field class__lookup_field(Class<?> c, String field_name) throws NoSuchFieldException {
		Field declaredField;
		try {
			declaredField = c.getDeclaredField(field_name);
		} catch (NoSuchFieldException e) {
			Class<?> superclass = c.getSuperclass();
			if ((superclass != null) && (superclass != Object.class) && (superclass != ReflectiveObject.class)) {
				declaredField = class__lookup_field(superclass, field_name);
			} else {
				throw(e);
			}
		}
		return declaredField;
	}

	/**
	 * `getFields` already includes inherited public fields, so the superclass recursion visits
	 * those fields again. Each visit passes the same name to `set_field_name`.
	 */
	public void initialize_frame_reflection_given_class(ReflectiveObject object, Class<?> c) throws FrameRuntimeException {
		for (Field field : c.getFields()) {
			Object field_value;
			try {
				field_value = field.get(object);
			} catch (IllegalArgumentException e) {
				throw new FrameRuntimeException("IllegalArgumentException:" + e.toString());
			} catch (IllegalAccessException e) {
				throw new FrameRuntimeException("IllegalAccessException:" + e.toString());
			}
			// Null values and values that are not `ReflectiveField` instances are skipped.
			if (field_value instanceof ReflectiveField) {
				ReflectiveField reflective_field = (ReflectiveField) field_value;
				reflective_field.set_field_name(field.getName());
			}
		}
		Class<?> superclass = c.getSuperclass();
		if ((superclass != null) && (superclass != Object.class) && (superclass != ReflectiveObject.class))
			initialize_frame_reflection_given_class(object, superclass);
	}

	public void initialize_frame_reflection(ReflectiveObject object) throws FrameRuntimeException {
		initialize_frame_reflection_given_class(object, object.getClass());
	}

	/**
	 * Binds `frame` to `object`, adds a `"type"` entry holding the full class name of the object's
	 * frame type, then adds one or more entries per described field. Wrapper fields contribute
	 * their unwrapped value, and reflective objects contribute their frame. Sets add one entry per
	 * element, and maps add one three-part entry per key. A field whose value is null or of an
	 * unhandled type adds nothing, and reflection failures are rethrown as
	 * `FrameRuntimeException`.
	 */
	protected ReflectiveObjectFrame init_new_instance(ReflectiveObjectFrame frame, ReflectiveObject object) throws FrameRuntimeException {
		object.set_reflective_object_frame(frame);
		frame.add("type", object.get_frame_type().get_java_class().getName());
		for (Iterator<Map.Entry<String, FrameType>> iter = field.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<String, FrameType> entry = iter.next();
			String field_name = entry.getKey();
			try {
				// The field is looked up on the object's runtime class, so an object of a subclass
				// still finds fields described by this type.
				Field field = class__lookup_field(object.getClass(), field_name);
				Object field_value = field.get(object);
				// The `ReflectiveObject` check comes first, so a reflective object held directly
				// in a field is always stored as its frame.
				if (field_value instanceof ReflectiveObject) {
					field_value = ((ReflectiveObject) field_value).get_reflective_object_frame();
					frame.add(field_name, field_value);
				} else if (field_value instanceof ByteField) {
					field_value = ((ByteField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof ShortField) {
					field_value = ((ShortField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof IntField) {
					field_value = ((IntField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof LongField) {
					field_value = ((LongField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof FloatField) {
					field_value = ((FloatField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof DoubleField) {
					field_value = ((DoubleField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof BooleanField) {
					field_value = ((BooleanField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof CharField) {
					field_value = ((CharField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof FrameTimeField) {
					field_value = ((FrameTimeField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof FrameRelativeTimeField) {
					field_value = ((FrameRelativeTimeField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof ObjectField) {
					// An `ObjectField` may hold a reflective object; that object is replaced by
					// its frame, and any other content is stored as it is.
					field_value = ((ObjectField<?>) field_value).get();
					if (field_value instanceof ReflectiveObject)
						field_value = ((ReflectiveObject) field_value).get_reflective_object_frame();
					frame.add(field_name, field_value);
				} else if (field_value instanceof StringField) {
					field_value = ((StringField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof FrameSymbolField) {
					field_value = ((FrameSymbolField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof BigIntegerField) {
					field_value = ((BigIntegerField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof FrameUniqueIdentifierField) {
					field_value = ((FrameUniqueIdentifierField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof BigDecimalField) {
					field_value = ((BigDecimalField) field_value).get();
					frame.add(field_name, field_value);
				} else if (field_value instanceof SetField) {
					SetField<?> set = (SetField<?>) field_value;
					for (Iterator<?> set_element_iter = set.iterator(); set_element_iter.hasNext(); ) {
						Object set_element = set_element_iter.next();
						if (set_element instanceof ReflectiveObject) {
							ReflectiveObject set_element_reflective_object = (ReflectiveObject) set_element;
							frame.add(field_name, set_element_reflective_object.get_reflective_object_frame());
						} else {
							frame.add(field_name, set_element);
						}
					}
				} else if (field_value instanceof Set) {
					Set<?> set = (Set<?>) field_value;
					for (Iterator<?> set_element_iter = set.iterator(); set_element_iter.hasNext(); ) {
						Object set_element = set_element_iter.next();
						if (set_element instanceof ReflectiveObject) {
							ReflectiveObject set_element_reflective_object = (ReflectiveObject) set_element;
							frame.add(field_name, set_element_reflective_object.get_reflective_object_frame());
						} else {
							frame.add(field_name, set_element);
						}
					}
				} else if (field_value instanceof MapField) {
					// This cast requires a `MapField` value to also be a `Map`.
					Map<?, ?> map = (Map<?, ?>) field_value;
					for (Iterator<?> map_key_iter = map.keySet().iterator(); map_key_iter.hasNext(); ) {
						Object map_key = map_key_iter.next();
						Object frame_map_key;
						if (map_key instanceof ReflectiveObject) {
							ReflectiveObject map_key_reflective_object = (ReflectiveObject) map_key;
							frame_map_key = map_key_reflective_object.get_reflective_object_frame();
						} else {
							frame_map_key = map_key;
						}
						// Keys and values are converted separately: a reflective key or value is
						// replaced by its frame before the entry is added.
						Object map_value = map.get(map_key);
						if (map_value instanceof ReflectiveObject) {
							ReflectiveObject map_value_reflective_object = (ReflectiveObject) map_value;
							map_value = map_value_reflective_object.get_reflective_object_frame();
						}
						frame.add(field_name, frame_map_key, map_value);
					}
				} else if (field_value instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) field_value;
					for (Iterator<?> map_key_iter = map.keySet().iterator(); map_key_iter.hasNext(); ) {
						Object map_key = map_key_iter.next();
						Object frame_map_key;
						if (map_key instanceof ReflectiveObject) {
							ReflectiveObject map_key_reflective_object = (ReflectiveObject) map_key;
							frame_map_key = map_key_reflective_object.get_reflective_object_frame();
						} else {
							frame_map_key = map_key;
						}
						Object map_value = map.get(map_key);
						if (map_value instanceof ReflectiveObject) {
							ReflectiveObject map_value_reflective_object = (ReflectiveObject) map_value;
							map_value = map_value_reflective_object.get_reflective_object_frame();
						}
						frame.add(field_name, frame_map_key, map_value);
					}
				}
			} catch (NoSuchFieldException e) {
				throw new FrameRuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new FrameRuntimeException(e);
			}
		}
		return frame;
	}

	/**
	 * Creates a fresh frame around `object` and fills it from the object's current field values.
	 */
	protected ReflectiveObjectFrame create_new_instance(ReflectiveObject object) throws FrameRuntimeException {
		ReflectiveObjectFrame frame = new ReflectiveObjectFrame(object);
		return init_new_instance(frame, object);
	}

	public void copy_to_frame(ReflectiveObject object) {
	}

	public void copy_from_frame(ReflectiveObject object) {
	}

	/**
	 * Checks identity with this type, then identity with each direct parent, then recurses
	 * depth-first into each parent. For C with parent B and B with parent A, `C.inherits_from(A)`
	 * fails the first two checks and succeeds through `B.inherits_from(A)`. The parent links must
	 * not form a cycle, or a search that finds no match never ends.
	 */
	public boolean inherits_from(FrameType possible_parent) {
		boolean result = false;
		if (possible_parent == this)
			result = true;
		else {
			for (FrameType parent : this.parents) {
				if (parent == possible_parent) {
					result = true;
					break;
				}
			}
			if (!result) {
				for (Iterator<FrameType> iter = this.parents.iterator(); iter.hasNext(); ) {
					FrameType parent = iter.next();
					if (parent.inherits_from(possible_parent)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "[FrameType name " + get_name() + "]";
	}
 
	/**
	 * Uses the simple class name, so `com.x.Foo` gives `Foo`. Classes with equal simple names in
	 * different packages share a name here, while the registry keys on full names.
	 */
	public Symbol get_name() {
		return new Symbol(get_java_class().getSimpleName());
	}

}
