/*
 * Reflective object recording one frame element as four values (frame, type key, key and value),
 * each held in an `ObjectField` owned by this object. `get_as_element` turns the record into a
 * `Frame.Element` once the frame value is an actual `Frame`. Equality and hashing use the four
 * contents, not object identity.
 */
package com.dalvelor.frame.reflect;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.SimpleFrame;
import com.dalvelor.frame.reflect.field.ObjectField;

public class MetaFrameElement extends ReflectiveObject {

/**
 * Public final `ObjectField` fields pass `FrameFactory`'s tests, so each of these four becomes a
 * field of this class's frame type.
 */
public final ObjectField<Object> frame = new ObjectField<Object>(this);

public final ObjectField<Object> type_key = new ObjectField<Object>(this);

public final ObjectField<Object> key = new ObjectField<Object>(this);

public final ObjectField<Object> value = new ObjectField<Object>(this);

public MetaFrameElement() {
super();
}

@Override
public void init() {
super.init();
}

/**
 * Stores the four values without checking them, so any of them may be null.
 */
public void init(Object frame, Object type_key, Object key, Object value) {
this.frame.set(frame);
this.type_key.set(type_key);
this.key.set(key);
this.value.set(value);
}

/**
 * Defaults the type key to the string `"field"`.
 */
public void init(Object frame, Object key, Object value) {
init(frame, "field", key, value);
}

public Object get_frame() {
return this.frame.get();
}

public void set_frame(Object frame) {
this.frame.set(frame);
}

public Object get_type_key() {
return this.type_key.get();
}

public void set_type_key(Object type_key) {
this.type_key.set(type_key);
}

public Object get_key() {
return this.key.get();
}

public void set_key(Object key) {
this.key.set(key);
}

public Object get_value() {
return this.value.get();
}

public void set_value(Object value) {
this.value.set(value);
}

public Frame.Element get_as_element() {
// Fails when the frame value is null or anything other than a `Frame`.
if (!(this.frame.get() instanceof Frame))
throw new FrameRuntimeException("MetaFrameElement cannot be grounded as element unless frame.get() is a Frame.");
Frame.Element element = new SimpleFrame.SimpleElement();
// The new element receives the four current contents, so later changes to this object do not
// change the returned element.
element.init((Frame)this.frame.get(), this.type_key.get(), this.key.get(), this.value.get());
return element;
}

@Override
public int hashCode() {
// Combines the four contents in the order frame, key, type key, value, with a null contributing 0,
// matching the values compared by `equals`.
final int prime = 31;
int result = 1;
result = prime * result
+ ((frame.get() == null) ? 0 : frame.get().hashCode());
result = prime * result
+ ((key.get() == null) ? 0 : key.get().hashCode());
result = prime * result
+ ((type_key.get() == null) ? 0 : type_key.get().hashCode());
result = prime * result
+ ((value.get() == null) ? 0 : value.get().hashCode());
return result;
}

@Override
public boolean equals(Object obj) {
if (this == obj)
return true;
if (obj == null)
return false;
// An exact class match is required, so a subclass instance is never equal to a `MetaFrameElement`.
if (getClass() != obj.getClass())
return false;
MetaFrameElement other = (MetaFrameElement) obj;
if (frame.get() == null) {
if (other.frame.get() != null)
return false;
} else if (!frame.get().equals(other.frame.get()))
return false;
if (key.get() == null) {
if (other.key.get() != null)
return false;
} else if (!key.get().equals(other.key.get()))
return false;
if (type_key.get() == null) {
if (other.type_key.get() != null)
return false;
} else if (!type_key.get().equals(other.type_key.get()))
return false;
if (value.get() == null) {
if (other.value.get() != null)
return false;
} else if (!value.get().equals(other.value.get()))
return false;
return true;
}

}// MetaFrameElement
