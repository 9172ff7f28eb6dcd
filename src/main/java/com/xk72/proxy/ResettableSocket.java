/*
 * A Socket subclass that can be reused after closing by writing to java.net.Socket's private state
 * through reflection. The static initializer looks up setImpl and the created, bound, connected
 * and closed flags once. If any lookup or setAccessible call fails, reflectionAvailable stays
 * false and resetSocket throws IllegalStateException, so callers check isReflectionAvailable
 * first.
 */
package com.xk72.proxy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

public class ResettableSocket extends Socket {
   private static Method setImplMethod;
   private static Field createdField;
   private static Field boundField;
   private static Field connectedField;
   private static Field closedField;
   private static boolean reflectionAvailable = false;
   static {
      try {
         setImplMethod = Socket.class.getDeclaredMethod("setImpl");
         setImplMethod.setAccessible(true);
         createdField = Socket.class.getDeclaredField("created");
         createdField.setAccessible(true);
         boundField = Socket.class.getDeclaredField("bound");
         boundField.setAccessible(true);
         connectedField = Socket.class.getDeclaredField("connected");
         connectedField.setAccessible(true);
         closedField = Socket.class.getDeclaredField("closed");
         closedField.setAccessible(true);
         reflectionAvailable = true;
      } catch (Throwable t) {
      }
   }

   protected static boolean isReflectionAvailable() {
      return reflectionAvailable;
   }

   protected final void resetSocket() throws IOException {
      if (!reflectionAvailable)
         throw new IllegalStateException("Cannot reset socket");
      try {
         // Errors from closing are ignored because the old connection is being discarded either
         // way.
         close();
      } catch (Throwable t) {
      }
      try {
         // clear the socket's state flags and give it a fresh implementation
         boundField.set(this, Boolean.FALSE);
         createdField.set(this, Boolean.FALSE);
         connectedField.set(this, Boolean.FALSE);
         closedField.set(this, Boolean.FALSE);
         setImplMethod.invoke(this);
      } catch (Throwable t) {
         // Wrapping the failure in an IOException lets retry loops that catch IOException treat a
         // failed reset as just another failed attempt.
         throw new IOException("Failed to reset socket", t);
      }
   }
}
