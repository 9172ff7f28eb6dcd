/*
 * Holds the user-interface settings kept in the configuration file; line numbers are shown unless
 * turned off.
 */
package com.xk72.charles.config;

/**
 * Settings of the windows and viewers.
 */
public class UserInterfaceConfiguration {
   private boolean showLineNumbers = true;

   public boolean isShowLineNumbers() {
      return showLineNumbers;
   }

   public void setShowLineNumbers(boolean showLineNumbers) {
      this.showLineNumbers = showLineNumbers;
   }
}
