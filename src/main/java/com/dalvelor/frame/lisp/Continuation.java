/*
 * A small register machine that runs a program held as a linked list of Cons cells.
 * program_counter points at the current cell, and step reads its car. A Cons is dispatched by its
 * head symbol to one instruction method, while any other object is loaded into the value register.
 * Every instruction method checks its operand count and then either moves program_counter to the
 * next cell or sets it to a jump target. The instructions share the value accumulator, the
 * environment chain, the stack and return_pointer, and call, push, pop and ret work together
 * through the stack and return_pointer. finish keeps stepping until program_counter becomes null.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ObjectField;

/**
 * The continuation class defines the run time continuation for a lisp program constructed of a LISP environment and a virtual machine.
 *
 */
public class Continuation extends ReflectiveObject
{
    // The program instructions :
    public static final Symbol nop_symbol                   = new Symbol("instruction:nop");
    /**
     * An instruction is a list whose car is one of these symbols, and cons_instruction matches it
     * through equals.
     */
    public static final Symbol quote_symbol                 = new Symbol("instruction:quote");
    public static final Symbol ret_symbol                   = new Symbol("instruction:ret");
    public static final Symbol push_symbol                  = new Symbol("instruction:push");
    public static final Symbol pop_symbol                   = new Symbol("instruction:pop");
    public static final Symbol define_symbol                = new Symbol("instruction:define");
    public static final Symbol get_symbol                   = new Symbol("instruction:get");
    public static final Symbol set_symbol                   = new Symbol("instruction:set");
    public static final Symbol jump_symbol                  = new Symbol("instruction:jump");
    public static final Symbol jump_label_symbol            = new Symbol("instruction:jump_label");
    public static final Symbol call_symbol                  = new Symbol("instruction:call");
    public static final Symbol newenv_symbol                = new Symbol("instruction:newenv");
    public static final Symbol null_symbol                  = new Symbol("instruction:null");
    public static final Symbol iftruejump_symbol            = new Symbol("instruction:iftruejump");
    
    // The program registers : 
    public static final Symbol program_counter_symbol       = new Symbol("program_counter");
    /**
     * These register names appear only as operands: push accepts only program_counter and pop
     * accepts only return_pointer.
     */
    public static final Symbol return_pointer_symbol        = new Symbol("return_pointer");
    
    /**
     * These are the machine registers, and each is held in an ObjectField owned by this object.
     */
    public final ObjectField<Environment> environment            = new ObjectField<Environment>(this);
    public final ObjectField<Cons> program_counter                  = new ObjectField<Cons>(this);
    public final ObjectField<Cons> stack                            = new ObjectField<Cons>(this);
    public final ObjectField<Cons> return_pointer                   = new ObjectField<Cons>(this);
    /**
     * This is the accumulator: quote, get and plain atoms write it, while define, set, jump, call,
     * null and iftruejump read it.
     */
    public final ObjectField<Object> value                       = new ObjectField<Object>(this);
    
    /**
     * The machine starts at the first cell of program with an empty stack and a null value, so
     * finished() is true at once when program is null.
     */
    public static Continuation new_from_program(Environment environment, Cons program, Cons return_pointer)
    {
        Continuation as = new Continuation();
        Cons program_counter = program; 
        Cons stack = null;
        Object value = null;
        as.init(environment, program_counter, stack, return_pointer, value);
        return as;
    }
    
    public void init() {
        super.init();
    }
    /**
     * This overwrites all five registers without calling super.init(), unlike the no-argument
     * init.
     */
    public void init(Environment environment, Cons program_counter, Cons stack, Cons return_pointer, Object value)
    {
        this.environment.set(environment);
        this.program_counter.set(program_counter);
        this.stack.set(stack);
        this.return_pointer.set(return_pointer);
        this.value.set(value);
    }
    
    public Environment get_environment() { return environment.get(); }
    public Cons get_program_counter() { return program_counter.get(); }
    public Cons get_stack() { return stack.get(); }
    public Cons get_return_pointer() { return return_pointer.get(); }
    public Object get_value() { return value.get(); }
    
    public boolean finished()
    {
        if (program_counter.get() == null) {
            return true;
        }
        return false;
    }
    
    /**
     * The stack is a Cons list with its top at the head, so each push prepends one cell and leaves
     * the old list shared underneath it.
     */
    public void push_stack(Object x) { 
        Cons new_stack =  new Cons(); 
        new_stack.init(x, stack.get());
        stack.set(new_stack);
    }
    /**
     * This reads the top cell, moves the stack to its cdr and returns that cell's car.
     */
    public Object pop_stack() { 
        Cons top_of_stack = stack.get();
        stack.set((Cons) Cons.cons__cdr(top_of_stack));
        return Cons.cons__car(top_of_stack); 
    }
    
    /**
     * Cons.length counts the opcode as well, so an instruction with N operands must have length N
     * + 1; nop takes none and only advances.
     */
    public void instruction_nop(Cons i)
    {
        if (Cons.length(i) != 1) {
            throw new FrameRuntimeException("nop instruction requires exactly 0 arguments.");
        }
        
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
    }
    /**
     * The operand is taken literally, so for example (instruction:quote 5) leaves value = 5 with
     * nothing evaluated.
     */
    public void instruction_quote(Cons i)
    {
        if (Cons.length(i) != 2) {
            throw new FrameRuntimeException("quote instruction requires exactly 1 argument.");
        }
        
        Object quote_value = Cons.cons__car(Cons.cons__cdr(i));
        value.set(quote_value);
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
    }
    /**
     * This jumps to the saved return_pointer without touching the stack, so a matching pop of
     * return_pointer is needed to restore the caller's pointer.
     */
    public void instruction_ret(Cons i)
    {
        if (Cons.length(i) != 1) {
            throw new FrameRuntimeException("ret instruction requires exactly 0 arguments.");
        }
        
        program_counter.set(return_pointer.get());
    }
    /**
     * program_counter is advanced before the push, so the saved cell is the one after this push
     * instruction, which makes it usable later as a return or jump target.
     */
    public void instruction_push(Cons i)
    {
        if (Cons.length(i) != 2) {
            throw new FrameRuntimeException("push instruction requires exactly 1 argument.");
        }
        
        Object push_register = Cons.cons__car(Cons.cons__cdr(i));
        if (! push_register.equals(program_counter_symbol)) {
            throw new FrameRuntimeException("Unknown push register.");
        }
        
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
        push_stack(program_counter.get());
    }
    /**
     * This restores return_pointer from the stack, and the popped value is cast to Cons, so the
     * top of the stack must be a Cons or null.
     */
    public void instruction_pop(Cons i)
    {
        if (Cons.length(i) != 2) {
            throw new FrameRuntimeException("pop instruction requires exactly 1 argument.");
        }
        
        Object pop_register = Cons.cons__car(Cons.cons__cdr(i));
        if (! pop_register.equals(return_pointer_symbol)) {
            throw new FrameRuntimeException("Unknown pop register.");
        }
        
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
        return_pointer.set((Cons) pop_stack());
    }
    /**
     * The value to bind comes from the value register, and Environment.define writes only into the
     * current frame, replacing an existing slot or adding one.
     */
    public void instruction_define(Cons i)
    {
        if (Cons.length(i) != 3) {
            throw new FrameRuntimeException("define instruction requires exactly 2 arguments.");
        }
        
        Object define_type_variable = Cons.cons__car(Cons.cons__cdr(i));
        Object define_variable = Cons.cons__car(Cons.cons__cdr(Cons.cons__cdr(i)));
        environment.get().define(define_type_variable, define_variable, value.get());
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
    }
    /**
     * A lookup missing from the current frame continues through the parent environments, and a
     * name absent everywhere raises a FrameRuntimeException.
     */
    public void instruction_get(Cons i)
    {
        if (Cons.length(i) != 3) {
            throw new FrameRuntimeException("get instruction requires exactly 2 arguments.");
        }
        
        Object get_type_variable = Cons.cons__car(Cons.cons__cdr(i));
        Object get_variable = Cons.cons__car(Cons.cons__cdr(Cons.cons__cdr(i)));
        value.set(environment.get().get(get_type_variable, get_variable));
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
    }
    /**
     * Unlike define, this goes through Environment.set, which updates the nearest enclosing frame
     * that already holds the slot.
     */
    public void instruction_set(Cons i)
    {
        if (Cons.length(i) != 3) {
            throw new FrameRuntimeException("set instruction requires exactly 2 arguments.");
        }
        
        Object set_type_variable = Cons.cons__car(Cons.cons__cdr(i));
        Object set_variable = Cons.cons__car(Cons.cons__cdr(Cons.cons__cdr(i)));
        environment.get().set(set_type_variable, set_variable, value.get());
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
    }
    /**
     * The target comes from the value register, which must hold a Cons or null; null stops the
     * machine on the next finished() check.
     */
    public void instruction_jump(Cons i)
    {
        if (Cons.length(i) != 1) {
            throw new FrameRuntimeException("jump instruction requires exactly 0 arguments.");
        }
        
        program_counter.set((Cons) value.get());
    }
    /**
     * The target list is embedded in the instruction itself as its single operand, not read from
     * value.
     */
    public void instruction_jump_label(Cons i)
    {
        if (Cons.length(i) != 2) {
            throw new FrameRuntimeException("jump_label instruction requires exactly 1 arguments.");
        }
        
        Cons jump_location = (Cons) Cons.cons__car(Cons.cons__cdr(i));
        program_counter.set(jump_location);
    }
    /**
     * The previous return_pointer is pushed, return_pointer becomes the cell after this call, and
     * execution continues at the code in value. For example, with program (A call B) and value =
     * C, C runs next, and ret inside C resumes at B.
     */
    public void instruction_call(Cons i)
    {
        if (Cons.length(i) != 1) {
            throw new FrameRuntimeException("call instruction requires exactly 0 arguments.");
        }
        
        push_stack(return_pointer.get());
        return_pointer.set((Cons) Cons.cons__cdr(program_counter.get()));
        program_counter.set((Cons) value.get());
    }
    /**
     * The new environment has the current one as its parent, so later defines go into a fresh
     * frame while lookups still reach the enclosing bindings.
     */
    public void instruction_newenv(Cons i)
    {
        if (Cons.length(i) != 1) {
            throw new FrameRuntimeException("newenv instruction requires exactly 0 arguments.");
        }
        
        Environment new_environment = new Environment();
        new_environment.init(get_environment());
        environment.set(new_environment);
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
    }
    /**
     * value is replaced by a Boolean, true only when it held null, which is the form iftruejump
     * requires.
     */
    public void instruction_null(Cons i)
    {
        if (Cons.length(i) != 1) {
            throw new FrameRuntimeException("null instruction requires exactly 0 arguments.");
        }
        
        value.set(value.get() == null ? true : false);
        program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
    }
    /**
     * A false test falls through to the next cell; any non-Boolean value raises an error rather
     * than being treated as true or false.
     */
    public void instruction_iftruejump(Cons i)
    {
        if (Cons.length(i) != 2) {
            throw new FrameRuntimeException("iftruejump instruction requires exactly 1 arguments.");
        }
        
        if (! (value.get() instanceof Boolean)) {
            throw new FrameRuntimeException("iftruejump requires Boolean test value.");
        }
        
        if (((Boolean) value.get())) {
            Cons jump_location = (Cons) Cons.cons__car(Cons.cons__cdr(i));
            program_counter.set(jump_location);
        } else {
            program_counter.set((Cons) Cons.cons__cdr(program_counter.get()));
        }
    }
    
    /**
     * The opcode is compared against each symbol in turn, and an unrecognised head raises a
     * FrameRuntimeException.
     */
    public void cons_instruction(Cons i)
    {
        Object instruction = Cons.cons__car(i);
        
        if (instruction.equals(nop_symbol)) {
            instruction_nop(i);
        } else if (instruction.equals(quote_symbol)) {
            instruction_quote(i);
        } else if (instruction.equals(ret_symbol)) {
            instruction_ret(i);
        } else if (instruction.equals(push_symbol)) {
            instruction_push(i);
        } else if (instruction.equals(pop_symbol)) {
            instruction_pop(i);
        } else if (instruction.equals(define_symbol)) {
            instruction_define(i);
        } else if (instruction.equals(get_symbol)) {
            instruction_get(i);
        } else if (instruction.equals(set_symbol)) {
            instruction_set(i);
        } else if (instruction.equals(jump_symbol)) {
            instruction_jump(i);
        } else if (instruction.equals(jump_label_symbol)) {
            instruction_jump_label(i);
        } else if (instruction.equals(call_symbol)) {
            instruction_call(i);
        } else if (instruction.equals(newenv_symbol)) {
            instruction_newenv(i);
        } else if (instruction.equals(null_symbol)) {
            instruction_null(i);
        } else if (instruction.equals(iftruejump_symbol)) {
            instruction_iftruejump(i);
        } else {
            throw new FrameRuntimeException("Unknown program instruction command.");
        }
    }
    
    /**
     * Stepping past the end raises an error, so callers check finished() first, as finish does.
     */
    public void step()
    {
        if (program_counter.get() == null) {
            throw new FrameRuntimeException("End of program.");
        }
        
        Object instruction = Cons.cons__car(program_counter.get());
        // Every executed instruction is echoed to standard output.
        System.out.print("\n  instruction = "+instruction);
        
        Cons i = program_counter.get();
        // The next cell is taken before dispatch, but it is used only for the atom case.
        Cons i2 = (Cons) Cons.cons__cdr(i);
        
        // Cons cells run as instructions, while any other object, such as a number or symbol, is a
        // literal loaded into value.
        if (instruction instanceof Cons) {
            cons_instruction((Cons) instruction);    
        } else {
            value.set(instruction);
            program_counter.set(i2);
        }
        
    }
    /**
     * This returns only when program_counter becomes null, so a program whose jumps form a loop
     * keeps it running.
     */
    public void finish()
    {
        while (! finished()) {
            step();
        }
    }

}
