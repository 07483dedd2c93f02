/*
 * Key-value contract over strings: get, add, set, update and delete by key, each able to fail with
 * CMException.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;

public interface CMDataUpgrade
{
	String get(String key) throws CMException;
	boolean update(String key,String data) throws CMException;
	void add(String key,String data) throws CMException;
	void set(String key,String data) throws CMException;
	boolean delete(String key) throws CMException;
}
