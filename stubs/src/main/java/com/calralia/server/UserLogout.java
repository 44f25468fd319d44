package com.calralia.server;

import java.util.Map;

/**
 * Stand-in for the groupware server's logout hook: a module registers one instance, and the
 * host calls it with the session when a user logs out.
 */
public abstract class UserLogout {

	private static UserLogout registered;

	public static void registerUserLogout(UserLogout logout) {
		registered = logout;
	}

	public static UserLogout getUserLogout() {
		return registered;
	}

	public abstract void logout(Map global);
}
