/*
 * Named token wrapped around a string. Two symbols are equal when their strings are equal, with
 * null strings counted as equal to each other. Its printed form adds vertical bars when the name
 * contains a space.
 */
package com.dalvelor.frame;

public class Symbol
{
   String string;

   public Symbol(String string)
   {
      this.string = string;
   }

   public String get_string()
   {
      return string;
   }

   public String toString()
   {
      // For example, "a b" prints as |a b|, while "<>" prints as is.
      if (get_string().contains(" "))
         return "|"+get_string()+"|";
      else
         return get_string();
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((string == null) ? 0 : string.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Comparing exact classes means a subclass instance never equals a plain Symbol with the
      // same string.
      if (getClass() != obj.getClass())
         return false;
      Symbol other = (Symbol) obj;
      if (string == null) {
         if (other.string != null)
            return false;
      } else if (!string.equals(other.string))
         return false;
      return true;
   }
}
