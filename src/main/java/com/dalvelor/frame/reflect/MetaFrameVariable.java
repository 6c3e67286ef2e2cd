/*
 * Wraps one name in an ObjectField; hashCode and equals compare only that name and the exact
 * class, so separately built variables with equal names act as one key.
 */
package com.dalvelor.frame.reflect;

import com.dalvelor.frame.reflect.field.ObjectField;

/**
 * A reflective variable, known by its name, that a MetaFrameVariableBinding binds to a value.
 */
public class MetaFrameVariable extends ReflectiveObject {

public final ObjectField<Object> name = new ObjectField<Object>(this);

public MetaFrameVariable() {
super();
}

public void init(Object name) {
this.name.set(name);
}

public Object get_name() {
return this.name.get();
}

@Override
public int hashCode() {
// A null name hashes to 0, and equals counts two null names as equal, which keeps the two methods
// consistent.
return (name.get() == null) ? 0 : name.get().hashCode();
}

@Override
public boolean equals(Object obj) {
if (this == obj)
return true;
if (obj == null || getClass() != obj.getClass())
return false;
Object other_name = ((MetaFrameVariable) obj).name.get();
return (name.get() == null) ? (other_name == null) : name.get().equals(other_name);
}

}// MetaFrameVariable
