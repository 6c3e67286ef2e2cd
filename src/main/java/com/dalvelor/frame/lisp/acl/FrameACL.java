/*
 * Builds, recognizes and takes apart agent-communication messages and their content expressions,
 * all held as Cons lists headed by the Symbol constants below. Each kind of term has four methods:
 * a constructor that assembles the list; an __is_type predicate that checks its head and length
 * and, for propositions, its members recursively; a raw__ accessor that reads a fixed position
 * with no checks; and a checked accessor that runs the predicate first and throws
 * TypeLispException on a mismatch. Speech acts are flat action lists of alternating parameter
 * names and values, and acl_action__get_parameter reads them back by linear search. The tacl_
 * helpers sit on top: they wrap each act's content in a one- or two-element list, and their
 * accessors unpack it by position.
 */
package com.dalvelor.frame.lisp.acl;

import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.lisp.Cons;
import com.dalvelor.frame.lisp.LispException;
import com.dalvelor.frame.lisp.TypeLispException;

import java.util.Iterator;
import java.util.Set;

/**
 * Has only static members, so the methods keep no state between calls; the constant Symbols are
 * the only shared values.
 */
public class FrameACL {
	/**
	 * The twenty-two Symbols from here to SUBSCRIBE are the performatives that
	 * acl_speech_act__is_type accepts as a message head.
	 */
	public static final Symbol ACCEPT_PROPOSAL = new Symbol("accept-proposal");
	public static final Symbol AGREE = new Symbol("agree");
	public static final Symbol CALL_FOR_PROPOSAL = new Symbol("cfp");
	public static final Symbol CANCEL = new Symbol("cancel");
	public static final Symbol CONFIRM = new Symbol("confirm");
	public static final Symbol DISCONFIRM = new Symbol("disconfirm");
	public static final Symbol FAILURE = new Symbol("failure");
	public static final Symbol INFORM_IF = new Symbol("inform-if");
	public static final Symbol INFORM_REF = new Symbol("inform-ref");
	public static final Symbol INFORM = new Symbol("inform");
	public static final Symbol NOT_UNDERSTOOD = new Symbol("not-understood");
	public static final Symbol PROPAGATE = new Symbol("propagate");
	public static final Symbol PROPOSE = new Symbol("propose");
	public static final Symbol PROXY = new Symbol("proxy");
	public static final Symbol QUERY_IF = new Symbol("query-if");
	public static final Symbol QUERY_REF = new Symbol("query-ref");
	public static final Symbol REFUSE = new Symbol("refuse");
	public static final Symbol REJECT_PROPOSAL = new Symbol("reject-proposal");
	public static final Symbol REQUEST = new Symbol("request");
	public static final Symbol REQUEST_WHEN = new Symbol("request-when");
	public static final Symbol REQUEST_WHENEVER = new Symbol("request-whenever");
	public static final Symbol SUBSCRIBE = new Symbol("subscribe");
	/**
	 * These are list heads used inside content: propositions start with not, and, or or =;
	 * descriptors start with any, all, iota or ?; sets start with set.
	 */
	public static final Symbol ACL_NOT = new Symbol("not");
	public static final Symbol ACL_AND = new Symbol("and");
	public static final Symbol ACL_OR = new Symbol("or");
	public static final Symbol ACL_ANY = new Symbol("any");
	public static final Symbol ACL_ALL = new Symbol("all");
	public static final Symbol ACL_EQUALS = new Symbol("=");
	public static final Symbol ACL_IOTA = new Symbol("iota");
	public static final Symbol ACL_SET = new Symbol("set");
	public static final Symbol ACL_VARIABLE = new Symbol("?");
	/**
	 * Agent identifiers are written as (agent-identifier :name N), and the :sender, :receiver,
	 * :content and :language keywords name the parameters of a speech act.
	 */
	public static final Symbol ACL_AGENT_IDENTIFIER = new Symbol("agent-identifier");
	public static final Symbol ACL_PARAMETER_NAME = new Symbol(":name");
	public static final Symbol ACL_PARAMETER_SENDER = new Symbol(":sender");
	public static final Symbol ACL_PARAMETER_RECEIVER = new Symbol(":receiver");
	public static final Symbol ACL_PARAMETER_CONTENT = new Symbol(":content");
	public static final Symbol ACL_PARAMETER_LANGUAGE = new Symbol(":language");
	/**
	 * The only language value acl_speech_act__is_type accepts, and the one every tacl_ helper
	 * writes into the :language parameter.
	 */
	public static final Symbol LANGUAGE = new Symbol("lisp-sl");

	/**
	 * Only Booleans count as primitive propositions; a bare Symbol is not one, which matters for
	 * the and/or member checks below.
	 */
	public static boolean acl_primitive_proposition__is_type(Object object) {
		return (object instanceof Boolean);
	}

	/**
	 * The result is an or of all the checks, so a list that fails its own operator's check can
	 * still pass through the predicate check. For example, (and a b) with Symbols a and b fails
	 * the and check, because a Symbol is not a proposition. It passes the predicate check, because
	 * its head is a Symbol and Symbols are descriptors, so this method still returns true.
	 */
	public static boolean acl_proposition__is_type(Object object) {
		return (FrameACL.acl_primitive_proposition__is_type(object) //
				|| FrameACL.acl_not_proposition__is_type(object) //
				|| FrameACL.acl_and_proposition__is_type(object) //
				|| FrameACL.acl_or_proposition__is_type(object) //
				|| FrameACL.acl_equals_proposition__is_type(object) //
				|| FrameACL.acl_predicate_proposition__is_type(object)); //
	}

	/**
	 * Symbols, Booleans, Strings and Numbers stand for themselves; any other atom is not a
	 * descriptor.
	 */
	public static boolean acl_primitive_descriptor__is_type(Object object) {
		return ((object instanceof Symbol) || (object instanceof Boolean) || (object instanceof String) || (object instanceof Number));
	}

	/**
	 * Apart from variables, compound descriptors are checked only by head and length, so their
	 * variable and expression parts are not examined here.
	 */
	public static boolean acl_descriptor__is_type(Object object) {
		return (FrameACL.acl_primitive_descriptor__is_type(object) //
				|| FrameACL.acl_any_descriptor__is_type(object) //
				|| FrameACL.acl_iota_descriptor__is_type(object) //
				|| FrameACL.acl_all_descriptor__is_type(object) //
				|| FrameACL.acl_variable_descriptor__is_type(object)); //
	}

	/**
	 * Builds the two-element list (not P); P is stored as given and only checked later by the
	 * predicate.
	 */
	public static Object acl_not_proposition(Object proposition) {
		return Cons.list(ACL_NOT, proposition);
	}

	/**
	 * Recurses through acl_proposition__is_type, so (not (not true)) is accepted only after the
	 * inner (not true) passes and its Boolean is reached.
	 */
	public static boolean acl_not_proposition__is_type(Object object) {
		return (Cons.conslist__is_type(object) //
				&& (Cons.length(object) == 2) //
				&& Cons.equals(Cons.elt(object, 0), ACL_NOT) //
				&& acl_proposition__is_type(raw__acl_not_proposition__proposition(object)));
	}

	/**
	 * Reads position 1 with no checks; callers must already know the shape.
	 */
	public static Object raw__acl_not_proposition__proposition(Object object) {
		return Cons.elt(object, 1);
	}

	/**
	 * Rejects anything that is not a well-formed not proposition, throwing TypeLispException
	 * before reading.
	 */
	public static Object acl_not_proposition__proposition(Object object) {
		if (!FrameACL.acl_not_proposition__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_not_proposition__proposition(object);
	}

	/**
	 * Builds (= X Y); the predicate accepts the result only if both sides are descriptors, not
	 * propositions.
	 */
	public static Object acl_equals_proposition(Object x, Object y) {
		return Cons.list(ACL_EQUALS, x, y);
	}

	/**
	 * Requires exactly three elements, so (= a) and (= a b c) are rejected even though their heads
	 * match.
	 */
	public static boolean acl_equals_proposition__is_type(Object object) {
		return (Cons.conslist__is_type(object) //
				&& (Cons.length(object) == 3) //
				&& Cons.equals(Cons.elt(object, 0), ACL_EQUALS) //
				&& acl_descriptor__is_type(raw__acl_equals_proposition__x(object)) //
				&& acl_descriptor__is_type(raw__acl_equals_proposition__y(object))); //
	}

	public static Object raw__acl_equals_proposition__x(Object object) {
		return Cons.elt(object, 1);
	}

	public static Object acl_equals_proposition__x(Object object) {
		if (!FrameACL.acl_equals_proposition__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_equals_proposition__x(object);
	}

	public static Object raw__acl_equals_proposition__y(Object object) {
		return Cons.elt(object, 2);
	}

	public static Object acl_equals_proposition__y(Object object) {
		if (!FrameACL.acl_equals_proposition__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_equals_proposition__y(object);
	}

	/**
	 * Puts the and head in front of the list built from the array, giving (and P1 P2 ...); both
	 * the varargs form and acl_and delegate here.
	 */
	public static Object acl_and_proposition_rawcode(//
			Object[] propositions//
	) {
		return Cons.cons(ACL_AND, Cons.rawcode(propositions));
	}

	public static Object acl_and_proposition(Object... propositions) {
		return FrameACL.acl_and_proposition_rawcode(propositions);
	}

	/**
	 * The cdr is cast to Cons only after this guard has shown the object is a non-empty list
	 * headed by and.
	 */
	public static boolean acl_and_proposition__is_type(Object object) {
		if (!(Cons.conslist__is_type(object) //
				&& (Cons.length(object) >= 1) //
				&& Cons.equals(Cons.elt(object, 0), ACL_AND))) {
			return false;
		}
		// every element after the head must be a proposition
		Iterator<Object> iterator = Cons.conslist__set((Cons) Cons.cons__cdr(object)).iterator();
		while (iterator.hasNext()) {
			if (!FrameACL.acl_proposition__is_type(iterator.next())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the tail after the and head, that is, the member propositions as a list.
	 */
	public static Object raw__acl_and_proposition__propositions(//
			Object object) {
		return Cons.cons__cdr(object);
	}

	public static Object acl_and_proposition__propositions(Object object) {
		if (!FrameACL.acl_and_proposition__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_and_proposition__propositions(object);
	}

	/**
	 * Same layout as the and builder, giving (or P1 P2 ...).
	 */
	public static Object acl_or_proposition_rawcode(//
			Object[] propositions//
	) {
		return Cons.cons(ACL_OR, Cons.rawcode(propositions));
	}

	public static Object acl_or_proposition(Object... propositions) {
		return FrameACL.acl_or_proposition_rawcode(propositions);
	}

	/**
	 * Mirrors the and check with the or head. An or list whose members are descriptors rather than
	 * propositions can still be accepted through the predicate check.
	 */
	public static boolean acl_or_proposition__is_type(Object object) {
		if (!(Cons.conslist__is_type(object) //
				&& (Cons.length(object) >= 1) //
				&& Cons.equals(Cons.elt(object, 0), ACL_OR))) {
			return false;
		}
		// every element after the head must be a proposition
		Iterator<Object> iterator = Cons.conslist__set((Cons) Cons.cons__cdr(object)).iterator();
		while (iterator.hasNext()) {
			if (!FrameACL.acl_proposition__is_type(iterator.next())) {
				return false;
			}
		}
		return true;
	}

	public static Object raw__acl_or_proposition__propositions(//
			Object object) {
		return Cons.cons__cdr(object);
	}

	public static Object acl_or_proposition__propositions(Object object) {
		if (!FrameACL.acl_or_proposition__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_or_proposition__propositions(object);
	}

	/**
	 * Any Symbol may serve as the predicate name, giving (name D1 D2 ...).
	 */
	public static Object acl_predicate_proposition_rawcode(//
			Symbol predicate_name, //
			Object[] descriptors//
	) {
		return Cons.cons(predicate_name, Cons.rawcode(descriptors));
	}

	public static Object acl_predicate_proposition(//
			Symbol predicate_name,//
			Object... descriptors//
	) {
		return FrameACL.acl_predicate_proposition_rawcode(predicate_name, descriptors);
	}

	/**
	 * Only the head's type is checked, not its value, so lists headed by not, and, or, = or ? also
	 * pass when all their remaining elements are descriptors; (? x) with a Symbol x is one
	 * example.
	 */
	public static boolean acl_predicate_proposition__is_type(Object object) {
		if (!(Cons.conslist__is_type(object) //
				&& (Cons.length(object) >= 1) //
				&& (Cons.elt(object, 0) instanceof Symbol))) {
			return false;
		}
		// every element after the predicate name must be a descriptor
		Iterator<Object> iterator = Cons.conslist__set((Cons) Cons.cons__cdr(object)).iterator();
		while (iterator.hasNext()) {
			if (!FrameACL.acl_descriptor__is_type(iterator.next())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Casts the head to Symbol without checking; use the checked form unless the predicate has
	 * already passed.
	 */
	public static Symbol raw__acl_predicate_proposition__name(Object object) {
		return (Symbol) Cons.cons__car(object);
	}

	public static Symbol acl_predicate_proposition__name(Object object) {
		if (!FrameACL.acl_predicate_proposition__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_predicate_proposition__name(object);
	}

	public static Object raw__acl_predicate_proposition__descriptors(//
			Object object) {
		return Cons.cons__cdr(object);
	}

	public static Object acl_predicate_proposition__descriptors(Object object) {
		if (!FrameACL.acl_predicate_proposition__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_predicate_proposition__descriptors(object);
	}

	/**
	 * Builds (? name); the name must be a Symbol.
	 */
	public static Object acl_variable_descriptor(Symbol variable_name) {
		return Cons.list(ACL_VARIABLE, variable_name);
	}

	/**
	 * Also requires a Symbol at position 1, so (? "x") with a String is rejected.
	 */
	public static boolean acl_variable_descriptor__is_type(Object object) {
		return (Cons.conslist__is_type(object) //
				&& (Cons.length(object) == 2) //
				&& Cons.equals(Cons.elt(object, 0), ACL_VARIABLE) //
				&& (Cons.elt(object, 1) instanceof Symbol));
	}

	public static Symbol raw__acl_variable_descriptor__variable_name(//
			Object object) {
		return (Symbol) Cons.elt(object, 1);
	}

	public static Symbol acl_variable_descriptor__variable_name(Object object) {
		if (!FrameACL.acl_variable_descriptor__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_variable_descriptor__variable_name(object);
	}

	/**
	 * Builds (any V E); neither part is type-checked here or by the predicate.
	 */
	public static Object acl_any_descriptor(Object variable_name, Object expression) {
		return Cons.list(ACL_ANY, variable_name, expression);
	}

	/**
	 * Checks shape only: any three-element list headed by any passes, whatever its variable and
	 * expression are.
	 */
	public static boolean acl_any_descriptor__is_type(Object object) {
		return (Cons.conslist__is_type(object) //
				&& (Cons.length(object) == 3) //
				&& Cons.equals(Cons.elt(object, 0), ACL_ANY));
	}

	public static Object raw__acl_any_descriptor__variable_name(//
			Object object) {
		return Cons.elt(object, 1);
	}

	public static Object acl_any_descriptor__variable_name(Object object) {
		if (!acl_any_descriptor__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_any_descriptor__variable_name(object);
	}

	public static Object raw__acl_any_descriptor__expression(//
			Object object) {
		return Cons.elt(object, 2);
	}

	public static Object acl_any_descriptor__expression(Object object) {
		if (!acl_any_descriptor__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_any_descriptor__expression(object);
	}

	/**
	 * Builds (all V E), with the same layout as any.
	 */
	public static Object acl_all_descriptor(Object variable_name, Object expression) {
		return Cons.list(ACL_ALL, variable_name, expression);
	}

	public static boolean acl_all_descriptor__is_type(Object object) {
		return (Cons.conslist__is_type(object) //
				&& (Cons.length(object) == 3) //
				&& Cons.equals(Cons.elt(object, 0), ACL_ALL));
	}

	public static Object raw__acl_all_descriptor__variable_name(Object object) {
		return Cons.elt(object, 1);
	}

	public static Object acl_all_descriptor__variable_name(Object object) {
		if (!acl_all_descriptor__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_all_descriptor__variable_name(object);
	}

	public static Object raw__acl_all_descriptor__expression(Object object) {
		return Cons.elt(object, 2);
	}

	public static Object acl_all_descriptor__expression(Object object) {
		if (!acl_all_descriptor__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_all_descriptor__expression(object);
	}

	/**
	 * Builds (iota V E), with the same layout as any.
	 */
	public static Object acl_iota_descriptor(Object variable_name, Object expression) {
		return Cons.list(ACL_IOTA, variable_name, expression);
	}

	/**
	 * Checks shape only, like the any and all checks.
	 */
	public static boolean acl_iota_descriptor__is_type(Object object) {
		return (Cons.conslist__is_type(object) //
				&& (Cons.length(object) == 3) //
				&& Cons.equals(Cons.elt(object, 0), ACL_IOTA));
	}

	public static Object raw__acl_iota_descriptor__variable_name(//
			Object object) {
		return Cons.elt(object, 1);
	}

	public static Object acl_iota_descriptor__variable_name(Object object) {
		if (!acl_iota_descriptor__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_iota_descriptor__variable_name(object);
	}

	public static Object raw__acl_iota_descriptor__expression(Object object) {
		return Cons.elt(object, 2);
	}

	public static Object acl_iota_descriptor__expression(Object object) {
		if (!acl_iota_descriptor__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_iota_descriptor__expression(object);
	}

	/**
	 * Short aliases for the constructors above; each produces exactly the same list as its
	 * longer-named counterpart.
	 */
	public static Object acl_and(Object... propositions) {
		return FrameACL.acl_and_proposition_rawcode(propositions);
	}

	public static Object acl_or(Object... propositions) {
		return FrameACL.acl_or_proposition_rawcode(propositions);
	}

	public static Object acl_predicate(//
			Symbol predicate_name,//
			Object... descriptors//
	) {
		return FrameACL.acl_predicate_proposition_rawcode(predicate_name, descriptors);
	}

	public static Object acl_not(Object proposition) {
		return FrameACL.acl_not_proposition(proposition);
	}

	public static Object acl_equals(Object x, Object y) {
		return FrameACL.acl_equals_proposition(x, y);
	}

	public static Object acl_variable(Symbol variable_name) {
		return FrameACL.acl_variable_descriptor(variable_name);
	}

	public static Object acl_any(Object variable_name, Object expression) {
		return FrameACL.acl_any_descriptor(variable_name, expression);
	}

	public static Object acl_all(Object variable_name, Object expression) {
		return FrameACL.acl_all_descriptor(variable_name, expression);
	}

	public static Object acl_iota(Object variable_name, Object expression) {
		return FrameACL.acl_iota_descriptor(variable_name, expression);
	}

	/**
	 * Copies the elements in the set's own iteration order, so the order inside (set ...) follows
	 * the iterator. For a HashSet holding 1 and 2, the result may be (set 1 2) or (set 2 1).
	 */
	public static Object acl_set(Set<?> set) throws LispException {
		// The array is sized from set.size() and filled in one pass of the iterator, so i ends
		// equal to that size.
		Object[] rawcode = new Object[set.size()];
		int i = 0;

		for (Object element : set) {
			rawcode[i++] = element;
		}
		return Cons.cons(ACL_SET, Cons.rawcode(rawcode));
	}

	/**
	 * Checks only that the head is set; the number and kind of elements are not examined.
	 */
	public static boolean acl_set__is_type(Object object) {
		return (Cons.conslist__is_type(object) //
				&& Cons.equals(Cons.elt(object, 0), ACL_SET));
	}

	/**
	 * Uses the unchecked cdr and casts it to Cons, so the caller must already have verified the
	 * set shape.
	 */
	public static Cons raw__acl_set__elements(Object object) {
		return (Cons) Cons.raw__cons__cdr(object);
	}

	public static Cons acl_set__elements(Object object) {
		if (!acl_set__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_set__elements(object);
	}

	/**
	 * Turns the element list back into a Java Set, reversing acl_set apart from element order and
	 * duplicates.
	 */
	public static Set<Object> raw__acl_set__set(Object object) {
		return Cons.raw__conslist__set(raw__acl_set__elements(object));
	}

	public static Set<Object> acl_set__set(Object object) {
		if (!acl_set__is_type(object)) {
			throw new TypeLispException();
		}
		return raw__acl_set__set(object);
	}

	/**
	 * Builds (agent-identifier :name S), the sender form used in speech acts.
	 */
	public static Object acl_speech_act_sender_with_name(Symbol sender) {
		return Cons.list(ACL_AGENT_IDENTIFIER, ACL_PARAMETER_NAME, sender);
	}

	/**
	 * Requires exactly three elements, with agent-identifier followed by :name. The name itself is
	 * not type-checked here; the accessor casts it to Symbol.
	 */
	public static boolean acl_speech_act_sender_with_name__is_type(Object sender) {
		return (Cons.conslist__is_type(sender) //
				&& (Cons.length(sender) == 3) //
				&& Cons.equals(Cons.elt(sender, 0), ACL_AGENT_IDENTIFIER)//
				&& Cons.equals(Cons.elt(sender, 1), ACL_PARAMETER_NAME)//
		);
	}

	public static Symbol raw__acl_speech_act_sender_with_name__name(Object sender) {
		return (Symbol) Cons.elt(sender, 2);
	}

	public static Symbol acl_speech_act_sender_with_name__name(Object sender) {
		if (!acl_speech_act_sender_with_name__is_type(sender)) {
			throw new TypeLispException();
		}
		return raw__acl_speech_act_sender_with_name__name(sender);
	}

	/**
	 * Wraps the same agent-identifier list in a one-element set: (set (agent-identifier :name R)).
	 */
	public static Object acl_speech_act_receiver_with_name(Symbol receiver) {
		return Cons.list(ACL_SET, Cons.list(ACL_AGENT_IDENTIFIER, ACL_PARAMETER_NAME, receiver));
	}

	/**
	 * Accepts only a set holding exactly one element that is itself a well-formed agent
	 * identifier; a set of two receivers gives false.
	 */
	public static boolean acl_speech_act_receiver_with_name__is_type(Object receiver) {
		if (acl_set__is_type(receiver)) {
			Cons elements = acl_set__elements(receiver);
			if (Cons.length(elements) == 1) {
				Object element = Cons.elt(elements, 0);
				return acl_speech_act_sender_with_name__is_type(element);
			}
		}
		return false;
	}

	/**
	 * Takes the set's first element and passes it to the checked sender accessor, so the
	 * identifier shape is still verified even on this raw path.
	 */
	public static Symbol raw__acl_speech_act_receiver_with_name__name(Object receiver) {
		Object element = Cons.elt(acl_set__elements(receiver), 0);
		return acl_speech_act_sender_with_name__name(element);
	}

	public static Symbol acl_speech_act_receiver_with_name__name(Object receiver) {
		if (!acl_speech_act_receiver_with_name__is_type(receiver)) {
			throw new TypeLispException();
		}
		return raw__acl_speech_act_receiver_with_name__name(receiver);
	}

	/**
	 * Names must pair with values, and (n & 1) != 0 detects an odd count. For example, 3 arguments
	 * give 3 & 1 = 1 and throw, while 4 give 0 and pass. The result is (name p1 v1 p2 v2 ...).
	 */
	public static Object acl_action(Symbol name, Object... parameter_names_and_values) throws FrameACLException {
		if ((parameter_names_and_values.length & 1) != 0) {
			throw new FrameACLException("parameter names and values must be an even length");
		}
		return Cons.cons(name, Cons.rawcode(parameter_names_and_values));
	}

	/**
	 * Any Cons list counts as an action; its name and parameter pairs are not examined.
	 */
	public static boolean acl_action__is_type(Object object) throws FrameACLException {
		return Cons.conslist__is_type(object);
	}

	/**
	 * Rejects non-Cons input with FrameACLException, which acl_speech_act__is_type turns into
	 * false; otherwise the head is cast to Symbol.
	 */
	public static Symbol acl_action__name(Object object) throws FrameACLException {
		if ((object == null) || (!(object instanceof Cons))) {
			throw new FrameACLException("(object == null) || (! (object instanceof FrameCons))");
		} else {
			Cons action = (Cons) object;
			return (Symbol) action.get_car();
		}
	}

	/**
	 * Scans positions 1, 3, 5 and so on, where the names sit, and returns the element right after
	 * the first equal name, so a later duplicate name is never reached. For (request :sender S
	 * :content C), asking for :content matches at i = 3 and returns element 4, which is C. If no
	 * name matches, it throws instead of returning null, so an absent parameter differs from a
	 * stored null.
	 */
	public static Object acl_action__get_parameter(Object action, Object parameter_name) throws FrameACLException {
		for (int i = 1; i < Cons.length(action); i +=2) {
			Object index_parameter_name = Cons.elt(action, i);
			if (Cons.equals(parameter_name, index_parameter_name)) {
				Object index_parameter_value = Cons.elt(action, (i + 1));
				return index_parameter_value;
			}
		}
		throw new FrameACLException("parameter (" + parameter_name + ") not defined for action: " + action);
	}

	/**
	 * Produces (performative :sender (agent-identifier :name S) :receiver (set (agent-identifier
	 * :name R)) :content C :language L). There are always eight parameter elements, so the
	 * even-length check in acl_action passes.
	 */
	public static Object acl_speech_act(Symbol performative, Symbol sender_name, Symbol receiver_name, Object content, Symbol language) throws FrameACLException {
		return acl_action(performative, //
				ACL_PARAMETER_SENDER, acl_speech_act_sender_with_name(sender_name), //
				ACL_PARAMETER_RECEIVER, acl_speech_act_receiver_with_name(receiver_name), //
				ACL_PARAMETER_CONTENT, content, //
				ACL_PARAMETER_LANGUAGE, language);
	}

	/**
	 * A missing parameter makes this return false rather than throw: each accessor throws
	 * FrameACLException when its name is absent, and the catch below turns that into false.
	 * Sender, receiver and content only have to be present, not well-formed, while the language
	 * must equal LANGUAGE.
	 */
	public static boolean acl_speech_act__is_type(Object object) {
		if (acl_action__is_type(object)) {
			try {
				Symbol performative = acl_speech_act__performative(object);
				if (Cons.equals(performative, ACCEPT_PROPOSAL)
						|| Cons.equals(performative, AGREE)
						|| Cons.equals(performative, CALL_FOR_PROPOSAL)
						|| Cons.equals(performative, CANCEL)
						|| Cons.equals(performative, CONFIRM)
						|| Cons.equals(performative, DISCONFIRM)
						|| Cons.equals(performative, FAILURE)
						|| Cons.equals(performative, INFORM_IF)
						|| Cons.equals(performative, INFORM_REF)
						|| Cons.equals(performative, INFORM)
						|| Cons.equals(performative, NOT_UNDERSTOOD)
						|| Cons.equals(performative, PROPAGATE)
						|| Cons.equals(performative, PROPOSE)
						|| Cons.equals(performative, PROXY)
						|| Cons.equals(performative, QUERY_IF)
						|| Cons.equals(performative, QUERY_REF)
						|| Cons.equals(performative, REFUSE)
						|| Cons.equals(performative, REJECT_PROPOSAL)
						|| Cons.equals(performative, REQUEST)
						|| Cons.equals(performative, REQUEST_WHEN)
						|| Cons.equals(performative, REQUEST_WHENEVER)
						|| Cons.equals(performative, SUBSCRIBE)){
					// These calls are made only for their exception: a missing :sender or
					// :receiver ends the check here, and the returned values are discarded.
					acl_speech_act__sender(object);
					acl_speech_act__receiver(object);
					Symbol language = acl_speech_act__language(object);
					// Content is looked up only after the language matches, so a message in
					// another language is rejected even when everything else is present.
					if (Cons.equals(language, LANGUAGE)) {
						acl_speech_act__content(object);
						return true;
					}
				}
			} catch (FrameACLException e) {
			}
		}
		return false;
	}

	/**
	 * The performative is the action's head symbol, for example inform in (inform :sender ...).
	 */
	public static Symbol acl_speech_act__performative(Object speech_act) throws FrameACLException {
		return acl_action__name(speech_act);
	}

	public static Object acl_speech_act__sender(Object speech_act) throws FrameACLException {
		return acl_action__get_parameter(speech_act, ACL_PARAMETER_SENDER);
	}

	public static Object acl_speech_act__receiver(Object speech_act) throws FrameACLException {
		return acl_action__get_parameter(speech_act, ACL_PARAMETER_RECEIVER);
	}

	public static Object acl_speech_act__content(Object speech_act) throws FrameACLException {
		return acl_action__get_parameter(speech_act, ACL_PARAMETER_CONTENT);
	}

	public static Symbol acl_speech_act__language(Object speech_act) throws FrameACLException {
		return (Symbol) acl_action__get_parameter(speech_act, ACL_PARAMETER_LANGUAGE);
	}

	/**
	 * Fixes the language to LANGUAGE, so every message built by the tacl_ helpers passes that part
	 * of acl_speech_act__is_type.
	 */
	public static Object tacl_speech_act(Symbol performative,//
			Symbol sender_name, Symbol receiver_name, //
			Object content) throws FrameACLException {
		return acl_speech_act(performative, sender_name, receiver_name, content, LANGUAGE);
	}

	/**
	 * Wraps the action in a one-element list, so the content is (A) and tacl_request__action reads
	 * element 0.
	 */
	public static Object tacl_request(Symbol sender_name, Symbol receiver_name, Object action) throws FrameACLException {
		return tacl_speech_act(REQUEST, sender_name, receiver_name, //
		Cons.list(action));
	}

	/**
	 * Does not check the performative; any speech act whose content is a list yields its first
	 * element here.
	 */
	public static Object tacl_request__action(Object request) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(request), 0);
	}

	public static Object tacl_inform(Symbol sender_name, Symbol receiver_name, Object proposition) throws FrameACLException {
		return tacl_speech_act(INFORM, sender_name, receiver_name, //
		Cons.list(proposition));
	}

	public static Object tacl_inform__proposition(Object inform) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(inform), 0);
	}

	/**
	 * The content is (P), which tacl_inform_if__proposition reads back from element 0.
	 */
	public static Object tacl_inform_if(Symbol sender_name, Symbol receiver_name, Object proposition) throws FrameACLException {
		return tacl_speech_act(INFORM_IF, sender_name, receiver_name, Cons.list(proposition));
	}

	public static Object tacl_inform_if__proposition(Object inform) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(inform), 0);
	}

	/**
	 * Built as a request whose action is an inform-if going the other way, so the receiver is
	 * asked to inform the sender. For sender A and receiver B, the inner act has sender B and
	 * receiver A, and the outer content is that single act.
	 */
	public static Object tacl_query_if(Symbol sender_name, Symbol receiver_name, Object proposition) throws FrameACLException {
		return tacl_request(sender_name, receiver_name, tacl_inform_if(receiver_name, sender_name, proposition));
	}

	public static Object tacl_query_if__inform_if(Object query_if) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(query_if), 0);
	}

	/**
	 * Unpacks two levels: element 0 of the request's content is the inform-if act, and element 0
	 * of that act's content is the proposition.
	 */
	public static Object tacl_query_if__proposition(Object query_if) throws FrameACLException {
		return tacl_inform_if__proposition(tacl_query_if__inform_if(query_if));
	}

	public static Object tacl_inform_ref(Symbol sender_name, Symbol receiver_name, Object descriptor) throws FrameACLException {
		return tacl_speech_act(INFORM_REF, sender_name, receiver_name, //
		Cons.list(descriptor));
	}

	public static Object tacl_inform_ref__descriptor(Object inform_ref) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(inform_ref), 0);
	}

	/**
	 * Uses the same sender/receiver swap as tacl_query_if, with inform-ref and a descriptor in
	 * place of inform-if and a proposition.
	 */
	public static Object tacl_query_ref(Symbol sender_name, Symbol receiver_name, Object descriptor) throws FrameACLException {
		return tacl_request(sender_name, receiver_name, tacl_inform_ref(receiver_name, sender_name, descriptor));
	}

	public static Object tacl_query_ref__inform_ref(Object query_ref) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(query_ref), 0);
	}

	/**
	 * Unpacks two levels, as tacl_query_if__proposition does.
	 */
	public static Object tacl_query_ref__descriptor(Object query_ref) throws FrameACLException {
		return tacl_inform_ref__descriptor(tacl_query_ref__inform_ref(query_ref));
	}

	/**
	 * The content holds two elements, (A R): the refused action at index 0 and the reason at index
	 * 1, read back by the two accessors below.
	 */
	public static Object tacl_refuse(Symbol sender_name, Symbol receiver_name, Object action, Object reason) throws FrameACLException {
		return tacl_speech_act(REFUSE, sender_name, receiver_name, Cons.list(action, reason));
	}

	public static Object tacl_refuse__action(Object refuse) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(refuse), 0);
	}

	public static Object tacl_refuse__reason(Object refuse) throws FrameACLException {
		return Cons.elt(acl_speech_act__content(refuse), 1);
	}
}
