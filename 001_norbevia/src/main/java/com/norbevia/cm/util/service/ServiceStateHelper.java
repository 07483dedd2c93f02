package com.norbevia.cm.util.service;

import com.norbevia.cm.server.CMServlet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads the state of the Content Manager service from the static fields of CMServlet marked with
 * CMStatusParameter.
 */
public class ServiceStateHelper {
	private static final ServiceStateHelper instance = new ServiceStateHelper();

	protected ServiceStateHelper() {
	}

	public static ServiceStateHelper getInstance() {
		return instance;
	}

	public CMRunningMode getCMRunningMode() {
		Object code = getStatusParameter(CMStatusParameterName.RUNNING_MODE);
		return CMRunningMode.fromCode(code instanceof Integer ? ((Integer) code).intValue() : 0);
	}

	/**
	 * @return the value of the field marked with the name, or null if there is none
	 */
	private Object getStatusParameter(CMStatusParameterName name) {
		for (Field field : CMServlet.class.getDeclaredFields()) {
			CMStatusParameter parameter = field.getAnnotation(CMStatusParameter.class);
			if (parameter != null && parameter.name() == name && Modifier.isStatic(field.getModifiers())) {
				try {
					field.setAccessible(true);
					return field.get(null);
				} catch (IllegalAccessException e) {
					return null;
				}
			}
		}
		return null;
	}
}
