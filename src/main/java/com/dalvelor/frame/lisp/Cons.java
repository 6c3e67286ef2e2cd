/*
 * A Lisp-style pair whose car and cdr live in ObjectField members of a ReflectiveObject, with null
 * standing for the empty list. Static helpers build lists, measure and index them, test for proper
 * lists, append at the end and collect elements into a set. The checked variants test the type
 * first and throw TypeLispException, while the raw__ variants cast directly. The printer writes
 * list or dotted notation and uses the print context's visited frames to cut off cycles.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.FramePrintContext;
import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ObjectField;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class Cons extends ReflectiveObject
{
	public final ObjectField<Object> car = new ObjectField<Object>(this);
	public final ObjectField<Object> cdr = new ObjectField<Object>(this);

	/**
	 * Builds a fresh proper list in array order, linking each new cell from the previous one, and
	 * an empty array returns null. list and new_list produce the same shape.
	 */
	static public Cons rawcode(Object[] objects)
	{
		Cons list = null;
		Cons iter = null;

		for(Object object : objects)
		{
			Cons new_cons = new Cons();
			new_cons.init(object, null);

			if(iter == null)
			{
				list = new_cons;
			}
			else
			{
				iter.set_cdr(new_cons);
			}

			iter = new_cons;
		}

		return list;
	}

	static public Cons list(Object ... objects)
	{
				return rawcode(objects);
	}

	static public Cons cons(Object car, Object cdr)
	{
		Cons cons = new Cons();
		cons.init(car, cdr);
		return cons;
	}

	/**
	 * Counts cells recursively until a null cdr, using one stack frame per cell. A non-Cons tail,
	 * as in a dotted list, throws.
	 */
	static public int length(Object object)
	{
		int result;

		if(object == null)
		{
			result = 0;
		}
		else
		{
			if(!(object instanceof Cons))
			{
				throw new FrameRuntimeException("(! (object instanceof FrameCons))");
			}

			Cons cons = (Cons) object;
			result = length(cons.get_cdr()) + 1;
		}

		return result;
	}

	/**
	 * Example: elt((a b c), 2) recurses to elt((b c), 1) and then elt((c), 0), returning c. An
	 * index past the end reaches a null list and throws.
	 */
	static public Object elt(Object object, int index)
	{
		if(index < 0)
		{
			throw new FrameRuntimeException("index < 0");
		}
		
		if(object == null)
		{
			throw new FrameRuntimeException("object == null");
		}
		
		if(!(object instanceof Cons))
		{
			throw new FrameRuntimeException("(! (object instanceof FrameCons))");
		}

		Cons cons = (Cons) object;

		return (index == 0) ? cons.get_car() : elt(cons.get_cdr(), index - 1);
	}

	/**
	 * Compares with null handled: two nulls are equal, and otherwise equals is called on whichever
	 * side is non-null. So when x is null and y is not, this calls y.equals(null).
	 */
	static public boolean equals(Object x, Object y)
	{
		boolean result = false;

		Object first = null;
		Object second = null;

		if(x == null)
		{
			if(y == null)
			{
				result = true;
			}
			else
			{
				first = y;
				second = x;
			}
		}
		else
		{
			if(y == null)
			{
				result = false;
			}
			else
			{
				first = x;
				second = y;
			}
		}

		if(first != null)
		{
			result = first.equals(second);
		}

		return result;
	}

	static public void print(Object object)
	{
		if(object == null)
		{
			System.out.print("()");
		}
		else if(object instanceof Cons)
		{
			Cons list = (Cons) object;

			try
			{
				list.println();
			}
			catch (FrameRuntimeException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			System.out.print(object);
		}
		System.out.print("\n");
	}

	/**
	 * Only strings get surrounding double quotes, with each inner double quote preceded by a
	 * backslash. Other backslashes are left unchanged, and null prints as ().
	 */
	static public String to_string(Object object)
	{
		return (object == null ? "()" 
			: (object instanceof String ? "\"" + ((String) object).replace("\"", "\\\"") + "\"" 
						: object.toString()));
	}

	/**
	 * Null passes through as null. Any other object must implement LispConvertable, or a
	 * FrameRuntimeException is thrown.
	 */
	static public Object get_as_lisp(Object object) throws LispException
	{
		Object result;

		if(object == null)
		{
			result = null;
		}
		else if(object instanceof LispConvertable)
		{
			LispConvertable lisp_convertable = (LispConvertable) object;

			result = lisp_convertable.get_as_lisp();
		}
		else
		{
			throw new FrameRuntimeException("object must be null or type (" + object.getClass().getSimpleName() + ") must be LispConvertable");
		}

		return result;
	}

	public static boolean cons__is_type(Object object)
	{
		return (object != null && object instanceof Cons);
	}

	/**
	 * Skips the type check, so a non-Cons argument fails with ClassCastException and null fails
	 * with NullPointerException.
	 */
	public static Object raw__cons__car(Object object)
	{
		return ((Cons) object).get_car();
	}

	public static Object cons__car(Object object)
	{
		if(!cons__is_type(object))
			throw new TypeLispException();

		return raw__cons__car(object);
	}

	public static Object raw__cons__cdr(Object object)
	{
		return ((Cons) object).get_cdr();
	}

	public static Object cons__cdr(Object object)
	{
		if(!cons__is_type(object))
			throw new TypeLispException();

		return raw__cons__cdr(object);
	}

	public static Cons new_list(Object ... objects)
	{
		Cons prev = null;

		Cons new_list = null;

		for(Object object : objects)
		{
			Cons new_cons = new Cons();
			new_cons.init(object, null);

			if(prev == null)
			{
				new_list = new_cons;
			}
			else
			{
				prev.set_cdr( new_cons );
			}

			prev = new_cons;
		}

		return new_list;
	}

	/**
	 * Recursively checks that every cdr is a Cons until a null ends the list, and null itself
	 * counts as a proper list.
	 */
	public static boolean conslist__is_type(Object object)
	{
		boolean result;

		if(object == null)
		{
			result = true;
		}
		else if(!cons__is_type(object))
		{
			result = false;
		}
		else
		{
			result = conslist__is_type(Cons.cons__cdr(object));
		}

		return result;
	}

	/**
	 * Walks to the last cell and replaces its cdr, so (a b) with (c) becomes (a b c). An empty
	 * list throws, since there is no cell to change.
	 */
	public static void raw__conslist__set_cdr(Object object, Object new_cdr)
	{
		Cons prev;
		Cons iter = (Cons) object;

		prev = null;

		while(iter != null)
		{
			prev = iter;
			iter = (Cons) Cons.cons__cdr(iter);
		}

		if(prev == null)
			throw new FrameRuntimeException("must be non-null");

		prev.set_cdr(new_cdr);
	}

	public static void conslist__set_cdr(Object object, Object new_cdr)
	{
		if(!conslist__is_type(object))
			throw new TypeLispException();

		raw__conslist__set_cdr(object, new_cdr);
	}

	/**
	 * Duplicates collapse and order is not kept, because a HashSet is used.
	 */
	public static Set<Object> raw__conslist__set(Object object)
	{
		Set<Object> set;
		Cons iter = (Cons) object;

		set = new HashSet<Object>();

		while(iter != null)
		{
			set.add(Cons.cons__car(iter));

			iter = (Cons) Cons.cons__cdr(iter);
		}

		return set;
	}

	public static Set<Object> conslist__set(Object object)
	{
		if(!conslist__is_type(object))
			throw new TypeLispException();

		return raw__conslist__set(object);
	}

	@Override
	public void init()
	{
		super.init();
	}

	public void init(Object car, Object cdr)
	{
		super.init();
		this.car.set(car);
		this.cdr.set(cdr);
	}

	public Object get_car()
	{
		return this.car.get();
	}
	public Object set_car(Object value)
	{
		return this.car.set(value);
	}
	public boolean compare_and_set_car(Object expect, Object value)
	{
		return this.car.compare_and_set(expect, value);
	}

	public Object get_cdr()
	{
		return this.cdr.get();
	}
	public Object set_cdr(Object value)
	{
		return this.cdr.set(value);
	}
	public boolean compare_and_set_cdr(Object expect, Object value)
	{
		return this.cdr.compare_and_set(expect, value);
	}

	/**
	 * Walks while the cdr is a Cons, so it stops at the last cell even in a dotted list and
	 * overwrites a non-Cons tail. raw__conslist__set_cdr instead casts every cdr to Cons and so
	 * needs a proper list.
	 */
	public void set_list_cdr(Object value)
	{
		Object iter = this;

		while(((Cons) iter).get_cdr() != null && ((Cons) iter).get_cdr() instanceof Cons)
		{
			Cons cons_iter = (Cons) iter;

			if(iter != null)
			{
				iter = cons_iter.get_cdr();
			}
		}

		Cons cons_iter = (Cons) iter;

		cons_iter.set_cdr(value);
	}

	/**
	 * The loop prints the car of each cell whose cdr is another Cons, and the last cell is handled
	 * after the loop, printing its car alone or as car . cdr. Example: (a b . c) prints a in the
	 * loop, stops at the b cell and ends as (a b . c). Each printed cell's frame is recorded.
	 * Reaching a recorded frame prints <...> and sets node to null, so the closing step is
	 * skipped.
	 */
	@Override
	public void print_to_stream_with_context(FramePrintContext context) throws IOException
	{
		context.print_string("(");

		boolean first_loop = true;

		Object node = this;

		Cons cons_iter;

		while(node != null && node instanceof Cons)
		{
			if(((Cons) node).get_cdr() == null || !(((Cons) node).get_cdr() instanceof Cons))
			{
				break;
			}

			cons_iter = (Cons) node;

			Frame cons_iter_frame = cons_iter.get_reflective_object_frame();

			if(!first_loop)
			{
				context.print_string(" ");
			}

			if(first_loop || !context.have_visited_frame(cons_iter_frame))
			{ 
				context.know_visited_frame(cons_iter_frame);
				context.print_object(cons_iter.get_car());
			}
			else
			{
				context.print_object(new Symbol("<...>"));

				node = null;
			}

			if(node != null)
			{
				node = cons_iter.get_cdr();
			}

			first_loop = false;
		}

		if(node != null && node instanceof Cons)
		{
			if(!first_loop)
			{
				context.print_string(" ");
			}

			cons_iter = (Cons) node;
			
			if(((Cons) node).get_cdr() == null)
			{
				context.print_object(cons_iter.get_car());
			}
			else
			{
				context.print_object(cons_iter.get_car());
				context.print_string(" . ");
				context.print_object(cons_iter.get_cdr());
			}
		}

		context.print_string(")");
	}
}
