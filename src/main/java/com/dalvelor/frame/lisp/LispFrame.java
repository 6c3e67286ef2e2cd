/*
 * Stores values in a two-level table, slot type then slot name, where each slot holds a Cons list
 * of values with the newest first. Writers (add, remove, remove_and_add, set) claim a slot by a
 * compare_and_put of slot_locked_symbol over the list they just read. They then rebuild or relink
 * the list and put the result back, and that put also releases the claim. Readers (contains, get)
 * only wait while the marker is present, then walk the list without claiming it. The two-argument
 * overloads use variable_symbol as the slot type.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ObjectField;

/**
 * A LispFrame is an ordered set of triples with a value, a slot name and a slot type.
 * In typical use, only the slot name and slot value are used.
 * The LispFrame object is thread-safe, but since it is a collection of multiple slots, it is sometimes necessary for a thread to claim an individual slot by setting it to <i>LispFrame-slot-locked</i>
 */
public class LispFrame extends ReflectiveObject {
	/** Marker stored in a slot while a thread has claimed it.
	 */
	public static final Symbol slot_locked_symbol = new Symbol("LispFrame-slot-locked");
	/** Default slot type used when no slot type is given.
	 */
	public static final Symbol variable_symbol = new Symbol("variable");
	
	/**
	 * The first add creates this table. Until then, every lookup method throws or returns false.
	 * An inner map value is a Cons list, null once its last value is removed, or
	 * slot_locked_symbol while a writer holds the slot.
	 */
	public final ObjectField<LispHash<Object, LispHash<Object, Object>>> slot_type_hash = new ObjectField<LispHash<Object, LispHash<Object, Object>>>(this); // slot type -> slot name -> list of values
	
	public void init() {
		super.init();
	}
	
	public void add(Object slot_type, Object slot_name, Object slot_value) {
		LispHash<Object, LispHash<Object, Object>> slot_type_hash_value = slot_type_hash.get();
		if(slot_type_hash_value == null) {
			LispHash<Object, LispHash<Object, Object>> new_slot_type_hash = new LispHash<Object, LispHash<Object, Object>>();
			new_slot_type_hash.init();
			// Two threads may race to create the table. The loser discards its own table and uses
			// the winner's, so both add into the same map.
			if(!slot_type_hash.compare_and_set(null, new_slot_type_hash)) {
				slot_type_hash_value = slot_type_hash.get();
			} else {
				slot_type_hash_value = new_slot_type_hash;
			}
		}
		LispHash<Object, Object> slot_name_hash = slot_type_hash_value.get(slot_type);
		if(slot_name_hash == null) {
			LispHash<Object, Object> new_slot_name_hash = new LispHash<Object, Object>();
			// The same race rule applies to a type's name table: whichever table got installed
			// first is the one used.
			if(!slot_type_hash_value.compare_and_put(null, slot_type, new_slot_name_hash)) {
				slot_name_hash = slot_type_hash_value.get(slot_type);
			} else {
				slot_name_hash = new_slot_name_hash;
			}
		}
		// The new cell is built once, before the loop, so retries reuse it; its cdr is set only
		// after the slot is claimed.
		Cons new_cons = new Cons();
		new_cons.init(slot_value, null);
		boolean success = false;
		while (!success) {
			Object new_cons_cdr = slot_name_hash.get(slot_name);
			// While another writer holds the slot, this loop yields and rereads instead of
			// blocking.
			if (new_cons_cdr != null && new_cons_cdr.equals(slot_locked_symbol)) { // then slot claimed by another thread
				Thread.yield();
				continue;
			}
			// claim the slot
			if (slot_name_hash.compare_and_put(new_cons_cdr, slot_name, slot_locked_symbol)) {
				success = true;
				// The new cell is prepended to the list read just before the claim, so older
				// values stay; e.g. a slot holding (2 1) becomes (3 2 1) after adding 3. The put
				// that follows both publishes the list and replaces the lock marker.
				new_cons.set_cdr(new_cons_cdr);
				slot_name_hash.put(slot_name, new_cons);
			}
		}
		return;
	}

	public void add(Object slot_name, Object slot_value) {
		add(variable_symbol, slot_name, slot_value);
	}

	/**
	 * Claims the slot, then removes only the first cell equal to slot_value (null matches null),
	 * so later duplicates stay. If nothing matches, the original list is put back before throwing,
	 * so the slot is not left locked.
	 */
	public void remove(Object slot_type, Object slot_name, Object slot_value) {
		LispHash<Object, LispHash<Object, Object>> slot_type_hash_value = slot_type_hash.get();
		// A frame or type that was never added to is reported the same way as a missing value.
		if(slot_type_hash_value == null) {
			throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + " " + slot_value + ")");
		}
		LispHash<Object, Object> slot_name_hash = slot_type_hash_value.get(slot_type);
		if(slot_name_hash == null) {
			throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + " " + slot_value + ")");
		}
		boolean success = false;
		while(!success) {
			Object slot_values = slot_name_hash.get(slot_name);
			if(slot_values != null && slot_values.equals(slot_locked_symbol)) {
				Thread.yield();
				continue;
			}
			if(slot_name_hash.compare_and_put(slot_values, slot_name, slot_locked_symbol)) {
				// slot reserved for remove
				Cons prev = null;
				Cons iter = (Cons) slot_values;
				while(iter != null) {
					Object car = iter.get_car();
					Cons next = (Cons) iter.get_cdr();
					if((car == null && slot_value == null) || (car != null && car.equals(slot_value))) {
						success = true;
						if(prev == null) {
							// Removing the head just republishes the rest: removing 3 from (3 2 1)
							// leaves (2 1). Removing the only value leaves null, which contains
							// reports as false and get reports as missing.
							slot_name_hash.put(slot_name, next);
						} else {
							// Otherwise the predecessor cell is relinked in place, and the
							// unchanged head is put back to release the claim.
							prev.set_cdr(next);
							slot_name_hash.put(slot_name, slot_values);
						}
						iter = null;
					} else {
						prev = iter;
						iter = next;
					}
				}
				if(!success) {
					// restore slot_map to original state, then crash
					slot_name_hash.put(slot_name, slot_values);
					throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + " " + slot_value + ")");
				}
			}
		}
		return;
	}

	public void remove(Object slot_name, Object slot_value) {
		remove(variable_symbol, slot_name, slot_value);
	}

	/**
	 * Uses the same claim-and-walk as remove, but the first matching cell is replaced by a new
	 * cell holding add_slot_value in the same position; e.g. replacing 2 with 5 in (3 2 1) gives
	 * (3 5 1).
	 */
	public void remove_and_add(Object slot_type, Object slot_name, Object remove_slot_value, Object add_slot_value) {
		LispHash<Object, LispHash<Object, Object>> slot_type_hash_value = slot_type_hash.get();
		if(slot_type_hash_value == null) {
			throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + " " + remove_slot_value + ")");
		}
		LispHash<Object, Object> slot_name_hash = slot_type_hash_value.get(slot_type);
		if(slot_name_hash == null) {
			throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + " " + remove_slot_value + ")");
		}
		boolean success = false;
		while(!success) {
			Object slot_values = slot_name_hash.get(slot_name);
			if(slot_values != null && slot_values.equals(slot_locked_symbol)) {
				Thread.yield();
				continue;
			}
			if(slot_name_hash.compare_and_put(slot_values, slot_name, slot_locked_symbol)) {
				// slot reserved for remove
				Cons prev = null;
				Cons iter = (Cons) slot_values;
				while(iter != null) {
					Object car = iter.get_car();
					Cons next = (Cons) iter.get_cdr();
					if((car == null && remove_slot_value == null) || (car != null && car.equals(remove_slot_value))) {
						success = true;
						// replace remove_slot_value with add_slot_value in a new cons
						Cons new_cons = new Cons();
						new_cons.init(add_slot_value, next);
						if(prev == null) {
							slot_name_hash.put(slot_name, new_cons);
						} else {
							prev.set_cdr(new_cons);
							slot_name_hash.put(slot_name, slot_values);
						}
						iter = null;
					} else {
						prev = iter;
						iter = next;
					}
				}
				if(!success) {
					// restore slot_map to original state, then crash
					slot_name_hash.put(slot_name, slot_values);
					throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + " " + remove_slot_value + ")");
				}
			}
		}
		return;
	}

	public void remove_and_add(Object slot_name, Object remove_slot_value, Object add_slot_value) {
		remove_and_add(variable_symbol, slot_name, remove_slot_value, add_slot_value);
	}

	/**
	 * Waits only until no writer holds the slot, then walks the list without claiming it. A
	 * missing table, type or slot gives false instead of an exception.
	 */
	public boolean contains(Object slot_type, Object slot_name, Object slot_value) {
		LispHash<Object, LispHash<Object, Object>> slot_type_hash_value = slot_type_hash.get();
		if(slot_type_hash_value == null) {
			return false;
		}
		LispHash<Object, Object> slot_name_hash = slot_type_hash_value.get(slot_type);
		if(slot_name_hash == null) {
			return false;
		}
		Object slot_values;
		while(true) {
			slot_values = slot_name_hash.get(slot_name);
			if(slot_values == null || !slot_values.equals(slot_locked_symbol)) {
				break;
			}
			Thread.yield();
		}
		Cons iter = (Cons) slot_values;
		while(iter != null) {
			Object car = iter.get_car();
			Cons next = (Cons) iter.get_cdr();
			if((car == null && slot_value == null) || (car != null && car.equals(slot_value))) {
				return true;
			} else {
				iter = next;
			}
		}
		return false;
	}

	public boolean contains(Object slot_name, Object slot_value) {
		return contains(variable_symbol, slot_name, slot_value);
	}

	/**
	 * Returns only the head value, which is the most recently added or set one; e.g. after adding
	 * 1 and then 2, this returns 2. An absent or emptied slot throws.
	 */
	public Object get(Object slot_type, Object slot_name) {
		LispHash<Object, LispHash<Object, Object>> slot_type_hash_value = slot_type_hash.get();
		if(slot_type_hash_value == null) {
			throw new FrameRuntimeException("Undefined slot (" + slot_type + " " + slot_name + ")");
		}
		LispHash<Object, Object> slot_name_hash = slot_type_hash_value.get(slot_type);
		if(slot_name_hash == null) {
			throw new FrameRuntimeException("Undefined slot (" + slot_type + " " + slot_name + ")");
		}
		Object slot_values;
		while(true) {
			slot_values = slot_name_hash.get(slot_name);
			if(slot_values == null || !slot_values.equals(slot_locked_symbol)) {
				break;
			}
			Thread.yield();
		}
		Cons iter = (Cons) slot_values;
		if(iter == null) {
			throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + ")");
		} else {
			return iter.get_car();
		}
	}

	public Object get(Object slot_name) {
		return get(variable_symbol, slot_name);
	}

	/**
	 * Needs the slot to hold at least one value. The whole list is replaced by a one-cell list
	 * holding slot_value, so older values are dropped, and the old head value is returned; e.g.
	 * setting 9 on (3 2 1) returns 3 and leaves (9).
	 */
	public Object set(Object slot_type, Object slot_name, Object slot_value) {
		Object old_slot_value = null;
		LispHash<Object, LispHash<Object, Object>> slot_type_hash_value = slot_type_hash.get();
		if(slot_type_hash_value == null) {
			throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + ")");
		}
		LispHash<Object, Object> slot_name_hash = slot_type_hash_value.get(slot_type);
		if(slot_name_hash == null) {
			throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + ")");
		}
		boolean success = false;
		while(!success) {
			Object slot_values = slot_name_hash.get(slot_name);
			if(slot_values != null && slot_values.equals(slot_locked_symbol)) {
				Thread.yield();
				continue;
			}
			if(slot_name_hash.compare_and_put(slot_values, slot_name, slot_locked_symbol)) {
				// slot reserved for set_car
				Cons iter = (Cons) slot_values;
				if(iter == null) {
					// restore slot_map to original state, then crash
					slot_name_hash.put(slot_name, slot_values);
					throw new FrameRuntimeException("LispFrame slot does not exist: (" + slot_type + " " + slot_name + ")");
				} else {
					success = true;
					old_slot_value = iter.get_car();
					// set slot value in a new cons (so that slot_values is not destructively changed)
					Cons new_cons = new Cons();
					new_cons.init(slot_value, null);
					slot_name_hash.put(slot_name, new_cons);
				}
			}
		}
		return old_slot_value;
	}

	public Object set(Object slot_name, Object slot_value) {
		return set(variable_symbol, slot_name, slot_value);
	}

}
