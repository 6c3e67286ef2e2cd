package com.dalvelor.frame.lisp;

import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ObjectField;

/**
 * A function object bundling its name, argument list, body and the environment it was created in,
 * together with the instruction list to run.
 */
public class Lambda extends ReflectiveObject {
    public final ObjectField<Symbol> name = new ObjectField<Symbol>(this);
    
    public final ObjectField<Cons> arguments = new ObjectField<Cons>(this);
    public final ObjectField<Cons> body = new ObjectField<Cons>(this);
    
    public final ObjectField<Environment> environment = new ObjectField<Environment>(this);
    
    
    // This is the code that is to be loaded into the continuation.
    public final ObjectField<Cons> program = new ObjectField<Cons>(this);

    public void init() {
        super.init();
    }
    public void init(Symbol name, Cons arguments, Cons body, Environment environment, Cons program) {
        super.init();
        this.name.set(name);
        this.arguments.set(arguments);
        this.body.set(body);
        this.environment.set(environment);
        this.program.set(program);
    }
    
    public Symbol get_name() { return name.get(); }
    public Cons get_arguments() { return arguments.get(); }
    public Cons get_body() { return body.get(); }
    
    public Environment get_environment() { return environment.get(); }
    public Cons get_program() { return program.get(); }
    public Cons set_program(Cons x) { return program.set(x); }

}
