package com.selneren.common.utils;

import com.selneren.common.exception.CommonException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Jar helpers.
 */
public class JarUtil {

	private JarUtil() {
	}

	/**
	 * Loads a class from a jar file and invokes one of its static methods without arguments.
	 * An error while initializing the class is not caught.
	 *
	 * @param jar the jar file location
	 * @param className the class name
	 * @param parent the parent class loader
	 * @param methodName the static method name
	 * @return the result of the method
	 * @throws CommonException if the class or method cannot be found or invoked
	 */
	public static Object invokeStaticMethodFromClassInJar(String jar, String className, ClassLoader parent,
			String methodName) throws CommonException {
		try {
			URLClassLoader loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, parent);
			Class<?> clazz = loader.loadClass(className);
			return clazz.getMethod(methodName).invoke(null);
		} catch (MalformedURLException e) {
			throw new CommonException("Invalid jar file location: " + jar, e);
		} catch (ClassNotFoundException e) {
			throw new CommonException("Class " + className + " not found in " + jar, e);
		} catch (NoSuchMethodException e) {
			throw new CommonException("Method " + methodName + " not found in " + className, e);
		} catch (IllegalAccessException e) {
			throw new CommonException("Cannot invoke " + className + "." + methodName, e);
		} catch (InvocationTargetException e) {
			throw new CommonException("Failure in " + className + "." + methodName, e.getCause());
		}
	}
}
