package com.dalvelor.frame.lisp;

/**
 * Objects that convert to and from a Lisp data representation.
 */
public interface LispConvertable {
    public Object get_as_lisp() throws LispException;
    public void parse_from_lisp(Object lisp) throws LispException;
}
