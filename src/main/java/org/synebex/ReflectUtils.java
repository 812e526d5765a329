/*
 * Walks the class chain with getDeclaredMethod, which sees non-public methods (unlike getMethod)
 * but searches only the one class it is called on.
 */
package org.synebex;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class ReflectUtils {

	/**
	 * Finds the method of that name and exact parameter types declared by the target's class or
	 * one of its superclasses, the nearest first.
	 * @param target	the object whose class is searched
	 * @param name		the method name
	 * @param types		the parameter types
	 * @return the method, or null when no class in the chain declares it
	 */
	public static Method findDeclaredMethod(Object target, String name, Class<?>... types) {
		// The loop ends after Object, whose superclass is null. The Method comes back as found, so
		// a non-public one still needs setAccessible before invoke.
		for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				return cls.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				// not declared here: look in the superclass
			}
		}
		return null;
	}
}
