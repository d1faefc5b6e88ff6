/*
 * Controls the Log4j root log level from the sidecar.log.level property, both when called directly
 * and when the config center reports a change. hookRemote registers a listener for that single
 * key, and the listener reapplies the level through setLevel, falling back to INFO on a blank
 * value or any error.
 */
package com.drarenor.sidecar.config;

import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.drarenor.sidecar.system.ConfigCenterHooker;
import com.drarenor.sidecar.util.PropertiesUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class Log4jConfig
{
	private static Log log = LogFactory.getLog(Log4jConfig.class);
	/**
	 * 默认日志等级为info
	 */
	private static final String LOG_LEVEL_KEY = "sidecar.log.level";
	private static final String DEFAULT_LEVEL = "INFO";

	public static String getLevel()
	{
		return PropertiesUtil.getOrDefault(LOG_LEVEL_KEY, DEFAULT_LEVEL);
	}

	public static void setLevel(String level)
	{
		// Level.toLevel maps an unrecognised name to DEBUG rather than failing; the Apollo
		// long-poll logger is set after the root, so every level change keeps it at ERROR.
		Configurator.setRootLevel(Level.toLevel(level));

		//关闭与apollo配置中心的长链接日志
		Configurator.setLevel("com.ctrip.framework.apollo.internals.RemoteConfigLongPollService", Level.ERROR);
	}

	public static void hookRemote()
	{
		ConfigChangeListener listener = new ConfigChangeListener()
		{
			@Override
			public void onChange(ConfigChangeEvent changeEvent)
			{
				try
				{
					ConfigChange configChange = changeEvent.getChange(LOG_LEVEL_KEY);
					String newValue = configChange.getNewValue();
					// A blank value resets to INFO instead of reaching toLevel.
					if (StringUtils.isBlank(newValue))
					{
						newValue = DEFAULT_LEVEL;
					}
					setLevel(newValue);
					log.info("new log level: " + newValue);
				}
				catch (Exception e)
				{
					// Any failure resets the level to INFO; the stack trace is rendered to a
					// string so it is logged as a single error entry.
					setLevel(DEFAULT_LEVEL);

					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					String stackTrace = stringWriter.toString();

					log.error("update error, default log level: " + DEFAULT_LEVEL);
					log.error(stackTrace);
				}
			}
		};
		Set<String> interestedKeys = new HashSet<>(Arrays.asList(LOG_LEVEL_KEY));
		ConfigCenterHooker.hook(listener, interestedKeys);
	}


}
