package com.selneren.utils;

import com.selneren.common.exception.UnknownPlatformException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds the environment of the application server the code runs in, by the JNDI name under which
 * the platform binds the MarkView DataSource jdbc/MarkViewDS.
 */
public class MvEnvFactory {

	/**
	 * JNDI names of the MarkView DataSource: servlet containers (resource reference), JBoss, WebLogic,
	 * WebSphere, Oracle AS and NetWeaver.
	 */
	private static final String[] DATA_SOURCE_NAMES = {
		"java:comp/env/jdbc/MarkViewDS", "java:/jdbc/MarkViewDS", "jdbc/MarkViewDS" };

	private static MvEnv env;

	private MvEnvFactory() {
	}

	/**
	 * @return the environment
	 * @throws UnknownPlatformException if no naming context binds the MarkView DataSource
	 */
	public static synchronized MvEnv getEnv() throws UnknownPlatformException {
		if (env == null) {
			NamingException cause = null;
			try {
				Context context = new InitialContext();
				for (String name : DATA_SOURCE_NAMES) {
					try {
						context.lookup(name);
						env = new MvEnv(context, name);
						return env;
					} catch (NamingException e) {
						cause = e;
					}
				}
			} catch (NamingException e) {
				cause = e;
			}
			throw new UnknownPlatformException("Cannot identify the application server platform:"
				+ " no DataSource jdbc/MarkViewDS is bound.", cause);
		}
		return env;
	}
}
