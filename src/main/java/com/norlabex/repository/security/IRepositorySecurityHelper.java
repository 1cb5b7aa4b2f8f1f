/*
 * Contract for managing repository users: add, update, delete and list RepositoryUserInfo records,
 * each of which may fail with GTRepositoryException. It also has a login check that answers with a
 * boolean.
 */
package com.norlabex.repository.security;

import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.repository.GTRepositoryException;

import java.util.List;

public interface IRepositorySecurityHelper {

	public abstract void delUser(String userName) throws GTRepositoryException;

	public abstract void addUser(RepositoryUserInfo userInfo)
			throws GTRepositoryException;

	public abstract List<RepositoryUserInfo> getUserList()
			throws GTRepositoryException;

	public abstract void updateUser(RepositoryUserInfo userInfo)
			throws GTRepositoryException;

	public abstract boolean validLogin(String username, char[] password);

}
