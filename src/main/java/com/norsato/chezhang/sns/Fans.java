/*
 * Persistent fan record for SnsDi that links a User to a route group, with contribution, role and
 * state kept as plain ints. This class defines no named values for role or state.
 */
package com.norsato.chezhang.sns;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.user.User;
import com.norsato.tern.ext.AbstractPersistent;

/**
 * 路途粉丝
 * 
 */
public class Fans extends AbstractPersistent<SnsDi> {

	private int m_Role;

	private int m_State;

	private String m_RouteGroup;
	private int m_Contribute;
	/**
	 * Holds the full User object, while the route group is kept only as a string.
	 */
	private User m_User;

	public Fans(SnsDi persistenceDi, String remoteId) {
		super(persistenceDi, remoteId);
	}

	public String getRouteGroup() {
		return m_RouteGroup;
	}

	public void setRouteGroup(String routeGroup) {
		this.m_RouteGroup = routeGroup;
	}

	public User getUser() {
		return m_User;
	}

	public void setUser(User user) {
		this.m_User = user;
	}

	public int getContribute() {
		return m_Contribute;
	}

	public void setContribute(int contribute) {
		this.m_Contribute = contribute;
	}

	public int getRole() {
		return m_Role;
	}

	public void setRole(int role) {
		this.m_Role = role;
	}

	public int getState() {
		return m_State;
	}

	public void setState(int state) {
		this.m_State = state;
	}
}
