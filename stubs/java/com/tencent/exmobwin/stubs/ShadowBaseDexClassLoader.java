package com.tencent.exmobwin.stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's dex loading: Robolectric cannot read dex, so this shadow of
 * BaseDexClassLoader reads the classes of the jar at dexPath with a URLClassLoader whose parent
 * is the parent the SDK passes. The classes it defines hold their DexClassLoader, so the loader
 * stays reachable while they live, as on a device.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

	@RealObject
	private BaseDexClassLoader realObject;
	private JarLoader jarLoader;

	static class JarLoader extends URLClassLoader {
		final ClassLoader owner;

		JarLoader(URL jar, ClassLoader parent, ClassLoader owner) {
			super(new URL[] { jar }, parent);
			this.owner = owner;
		}
	}

	@Implementation
	protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
			ClassLoader parent) {
		try {
			jarLoader = new JarLoader(new File(dexPath).toURI().toURL(), parent, realObject);
		} catch (Exception e) {
			throw new IllegalArgumentException(dexPath, e);
		}
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return jarLoader.loadClass(name);
	}
}
