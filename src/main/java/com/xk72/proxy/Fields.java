/*
 * Keeps header fields as two parallel lists, names and values, where position i of one pairs with
 * position i of the other; every mutator changes both together to keep them aligned. Lookups scan
 * from the start with case-insensitive comparison, and the single-value getters use the first
 * match. clone copies both lists so the copy can change independently.
 */
package com.xk72.proxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of header fields. Names match case-insensitively; a name may occur more than once.
 */
public class Fields implements Cloneable, Serializable {
   private static final long serialVersionUID = 1L;
   /**
    * Index-aligned with fieldValues; both lists must always have the same size.
    */
   protected List<String> fieldNames = new ArrayList<String>();
   protected List<String> fieldValues = new ArrayList<String>();

   public String getField(String name) {
      int i = indexOf(name);
      // Only the first field of that name is returned, e.g. with two Accept fields the earlier
      // one.
      return i < 0 ? null : fieldValues.get(i);
   }

   public String get(String name) {
      return getField(name);
   }

   /**
    * -1 when absent or not a number.
    */
   public long getLongField(String name) {
      String v = getField(name);
      if (v == null)
         return -1;
      try {
         // Surrounding spaces are trimmed, so " 42 " gives 42; a value of "-1" or any negative
         // number is returned as is and cannot be told apart from the absent case.
         return Long.parseLong(v.trim());
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   /**
    * null when absent.
    */
   public String[] getFieldValues(String name) {
      List<String> result = new ArrayList<String>();
      for (int i = 0; i < fieldNames.size(); i++)
         if (fieldNames.get(i).equalsIgnoreCase(name))
            result.add(fieldValues.get(i));
      // Values come back in header order.
      return result.isEmpty() ? null : result.toArray(new String[0]);
   }

   public void addField(String name, String value) {
      fieldNames.add(name);
      fieldValues.add(value);
   }

   /**
    * Replaces the first field of that name and removes the others, or adds it.
    */
   public void setField(String name, String value) {
      int i = indexOf(name);
      if (i < 0) {
         addField(name, value);
         return;
      }
      fieldValues.set(i, value);
      // Walks from the end down to just above i so removals never shift positions still to check.
      // Example: names [A, a, B, A], setField("a", v): index 0 takes v, then indexes 3 and 1 go,
      // leaving [A, B].
      for (int j = fieldNames.size() - 1; j > i; j--)
         if (fieldNames.get(j).equalsIgnoreCase(name))
            removeField(j);
   }

   public void removeField(String name) {
      // Backwards for the same reason: removing at i leaves lower indexes unchanged.
      for (int i = fieldNames.size() - 1; i >= 0; i--)
         if (fieldNames.get(i).equalsIgnoreCase(name))
            removeField(i);
   }

   public void removeField(int index) {
      fieldNames.remove(index);
      fieldValues.remove(index);
   }

   public int getFieldCount() {
      return fieldNames.size();
   }

   public String getFieldName(int index) {
      return fieldNames.get(index);
   }

   public String getFieldValue(int index) {
      return fieldValues.get(index);
   }

   public String getCookies() {
      return getField("Cookie");
   }

   public void reset() {
      fieldNames.clear();
      fieldValues.clear();
   }

   private int indexOf(String name) {
      for (int i = 0; i < fieldNames.size(); i++)
         if (fieldNames.get(i).equalsIgnoreCase(name))
            return i;
      return -1;
   }

   @Override
   public Fields clone() {
      try {
         Fields f = (Fields) super.clone();
         // super.clone alone would share the lists, so a change to the copy would show in the
         // original.
         f.fieldNames = new ArrayList<String>(fieldNames);
         f.fieldValues = new ArrayList<String>(fieldValues);
         return f;
      } catch (CloneNotSupportedException e) {
         // Unreachable while the class implements Cloneable.
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < fieldNames.size(); i++)
         sb.append(fieldNames.get(i)).append(": ").append(fieldValues.get(i)).append("\r\n");
      return sb.toString();
   }
}
