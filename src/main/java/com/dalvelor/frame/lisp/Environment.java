/*
 * A chain of variable scopes, each holding its own LispFrame and a link to its parent. Reads and
 * writes try the local frame first and treat a FrameRuntimeException from it as "not found", then
 * move to the parent. define always stays local, while set updates an existing binding somewhere
 * in the chain.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ObjectField;

import java.io.IOException;

public class Environment extends ReflectiveObject
{
    public final ObjectField<Environment> parent     = new ObjectField<Environment>(this);
    public final ObjectField<LispFrame> frame     = new ObjectField<LispFrame>(this);
    
    public void init(Environment parent, LispFrame frame)
    {
        super.init();
        this.parent.set(parent);
        this.frame.set(frame);
    }
    
    /**
     * This builds a fresh empty LispFrame and hands it to the two-argument init, which also runs
     * super.init().
     */
    public void init(Environment parent) 
    {
        LispFrame frame = new LispFrame();
        frame.init();
        this.frame.set(frame);
        init(parent, frame);
    }
    
    /**
     * With no argument this builds a root environment, which has no parent.
     */
    public void init()
    {
        init(null);
    }
    
    public Environment get_parent() { return parent.get(); }
    public Environment set_parent(Environment x) { return parent.set(x); }
    
    public LispFrame get_frame() { return frame.get(); }
    /**
     * Because x is declared as LispFrame, the instanceof check fails only for null, so a null
     * frame is rejected.
     */
    public LispFrame set_frame(LispFrame x) { 
        if (! (x instanceof LispFrame)) {
            throw new FrameRuntimeException("Environment frame must be of type LispFrame.");
        }
        return frame.set(x); 
    }
    
    // Get and Set 
    public Object get(Object slot_type, Object slot_name) 
    { 
        Object v = null;
        try {
            v = frame.get().get(slot_type, slot_name);        
        } catch (FrameRuntimeException e) {
            if (parent.get() == null) {
                try {
                    // Before failing at the root, this environment is printed through the
                    // inherited println, and any error from printing is only logged.
                    println();
                } catch (FrameRuntimeException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                throw new FrameRuntimeException("Environment does not contain variable ("+slot_type+" "+slot_name+")");
            } else {
                v = parent.get().get(slot_type, slot_name);
            }
        }
        return v;
    }
    public Object get(Object slot_name) { return get(LispFrame.variable_symbol, slot_name); }
    
    /**
     * The slot is overwritten if the local frame already has it, otherwise it is added, and the
     * old value is returned, or null when the slot was new.
     */
    public Object define(Object slot_type, Object slot_name, Object slot_value) 
    { 
        Object old_value = null;
        try {
            old_value = frame.get().set(slot_type, slot_name, slot_value);
        } catch (FrameRuntimeException e) {
            frame.get().add(slot_type, slot_name, slot_value);
        }
        return old_value;
    }
    public Object define(Object slot_name, Object slot_value) { return define(LispFrame.variable_symbol, slot_name, slot_value); }
    
    /**
     * When no frame in the chain holds the slot, the environment just below the root adds it. For
     * example, with chain C to B to root A, C.set reaches A, A throws, and B catches the error and
     * adds the slot to its own frame. Called directly on a root, it throws.
     */
    public Object set(Object slot_type, Object slot_name, Object slot_value) 
    { 
        Object old_value = null;
        try {
            old_value = frame.get().set(slot_type, slot_name, slot_value);        
        } catch (FrameRuntimeException e) {
            if (parent.get() == null) {
                throw new FrameRuntimeException("Environment does not contain variable ("+slot_type+" "+slot_name+")");
            } else {
                try {
                    old_value = parent.get().set(slot_type, slot_name, slot_value);
                } catch (FrameRuntimeException e1) {
                    frame.get().add(slot_type, slot_name, slot_value);
                }
            }
        }
        return old_value;
    }
    public Object set(Object slot_name, Object slot_value) { return set(LispFrame.variable_symbol, slot_name, slot_value); }
    
  
}
