package com.xk72.charles;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.xk72.charles.config.Configuration;

/**
 * The program's shared state: the settings (loaded once from the settings file) and the texts.
 */
public final class CharlesContext
{
	private static final Logger log = Logger.getLogger("com.xk72.charles.CharlesContext");
	/**
	 * Set once, under the lock of the synchronized getInstance.
	 */
	private static CharlesContext instance;

	private final Configuration configuration;
	/**
	 * Loaded when the single instance is made. A missing bundle makes getInstance throw
	 * MissingResourceException.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.xk72.charles.messages");

	private CharlesContext(Configuration configuration)
	{
		this.configuration = configuration;
	}

	/**
	 * Loads the settings on first use; a file that cannot be read gives the defaults.
	 */
	public static synchronized CharlesContext getInstance()
	{
		// Only the first caller loads the settings. Every later caller shares the same
		// Configuration.
		if (instance == null)
		{
			Configuration configuration;
			try
			{
				configuration = Configuration.load();
			}
			catch (IOException e)
			{
				// The unreadable file is left as it is until saveConfig writes over it.
				log.log(Level.WARNING, "Using default settings", e);
				configuration = new Configuration();
			}
			instance = new CharlesContext(configuration);
		}
		return instance;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public ResourceBundle getBundle()
	{
		return bundle;
	}

	public void saveConfig()
	{
		try
		{
			// Failures are logged, not thrown, so callers cannot tell whether the save worked.
			configuration.save();
		}
		catch (IOException e)
		{
			log.log(Level.SEVERE, "Failed to save settings to " + Configuration.getFile(), e);
		}
	}
}
