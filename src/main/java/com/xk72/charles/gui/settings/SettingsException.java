package com.xk72.charles.gui.settings;

/**
 * A settings form refused to save; the message is shown to the user.
 */
public class SettingsException extends Exception
{
	/**
	 * The message is shown to the user as it is, so it must read well.
	 */
	public SettingsException(String message)
	{
		super(message);
	}
}
