/*
 * Reflective object pairing a `MetaFrameVariable` with a value, each held in an `ObjectField`
 * owned by this object. Equality and hashing compare those two contents, so two bindings of equal
 * variables to equal values are equal.
 */
package com.dalvelor.frame.reflect;

import com.dalvelor.frame.reflect.field.ObjectField;

public class MetaFrameVariableBinding extends ReflectiveObject {

public final ObjectField<MetaFrameVariable> variable = new ObjectField<MetaFrameVariable>(this);

/**
 * Holds any object, including null.
 */
public final ObjectField<Object> value = new ObjectField<Object>(this);

public MetaFrameVariableBinding() {
super();
}

@Override
public void init() {
super.init();
}

public void init(MetaFrameVariable variable, Object value) {
this.variable.set(variable);
this.value.set(value);
}

public MetaFrameVariable get_variable() {
return this.variable.get();
}

public void set_variable(MetaFrameVariable variable) {
this.variable.set(variable);
}

public Object get_value() {
return this.value.get();
}

public void set_value(Object value) {
this.value.set(value);
}

@Override
public int hashCode() {
// Combines value then variable with multiplier 31, with a null contributing 0. A binding where
// both are null hashes to 31 × (31 × 1 + 0) + 0 = 961.
final int prime = 31;
int result = 1;
result = prime * result
+ ((value.get() == null) ? 0 : value.get().hashCode());
result = prime * result
+ ((variable.get() == null) ? 0 : variable.get().hashCode());
return result;
}

@Override
public boolean equals(Object obj) {
if (this == obj)
return true;
if (obj == null)
return false;
// Requires the exact same class, so subclass instances never compare equal.
if (getClass() != obj.getClass())
return false;
MetaFrameVariableBinding other = (MetaFrameVariableBinding) obj;
if (value.get() == null) {
if (other.value.get() != null)
return false;
} else if (!value.get().equals(other.value.get()))
return false;
if (variable.get() == null) {
if (other.variable.get() != null)
return false;
} else if (!variable.get().equals(other.variable.get()))
return false;
return true;
}

}// MetaFrameVariableBinding
