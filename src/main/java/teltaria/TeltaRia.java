package teltaria;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

public class TeltaRia {
	//not-thread-safe

	private final static String s_loaderClassName =  "pyrosim.io.extloader.DataStore";

	private static final HashMap<String, LoaderInfo> s_loaderCache = new HashMap<>();

	/**
	 * @param pyroLiteJarName
	 *            - path of the PyroLite loader jar
	 * @return a loader for the jar; call validate() to check that it can be
	 *         used (you can hang onto the object and reuse it)
	 */
	public static TeltaRia get(String pyroLiteJarName) {
		LoaderInfo loader = s_loaderCache.get(pyroLiteJarName);
		ClassLoader cloader = loader != null ? loader.d_pyroClassLoader.get() : null;
		if (cloader == null) {
			loader = new LoaderInfo(pyroLiteJarName);
			s_loaderCache.put(pyroLiteJarName, loader);
		}
		return new TeltaRia(loader);
	}

	private final ClassLoader d_pyroClassLoader;
	private final Exception d_pyroClassLoaderError;
	
	private TeltaRia(LoaderInfo loaderInfo) {
		this.d_pyroClassLoader = loaderInfo.d_pyroClassLoader.get();
		this.d_pyroClassLoaderError = loaderInfo.d_pyroClassLoaderError;
	}
	
	public void validate() throws Exception {
		if (d_pyroClassLoader == null)
			throw d_pyroClassLoaderError;
	}
	
    private IPyroDataStore newDataStore() throws Exception {
    	validate();
        Class<?> loaderClass = d_pyroClassLoader.loadClass( s_loaderClassName );
        return (IPyroDataStore) loaderClass.newInstance();
    }
    
    @Deprecated
	public IPyroDataStore loadFDS(String filename, PyroLoadOptions options) throws Exception {
		return loadFDS(null, filename, options);
	}

	public IPyroDataStore loadFDS(Component parent, String filename, PyroLoadOptions options) throws Exception {
		IPyroDataStore ds = newDataStore();
		ds.readFDS(parent, filename, options);
		return ds;
	}
    
	@Deprecated
	public IPyroDataStore loadPyroSim(String filename, PyroLoadOptions options) throws Exception {
		return loadPyroSim(null, filename, options);
	}

	public IPyroDataStore loadPyroSim(Component parent, String filename, PyroLoadOptions options) throws Exception {
		IPyroDataStore ds = newDataStore();
		ds.readPyroSim(parent, filename, options);
		return ds;
	}

	private static class CustomClassLoader extends URLClassLoader {
		public CustomClassLoader(File jarFile) throws MalformedURLException {
			super(new URL[] { jarFile.toURI().toURL() });
		}

		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException {
			// Check if class is in the loaded classes cache
			Class<?> cachedClass = findLoadedClass(name);
			if (cachedClass == null) {
				try {
					// This is where we check in the classloader's jar file of
					// the class loader
					cachedClass = findClass(name);
				}
				catch (ClassNotFoundException e) {
					// Class is not in class loader's jar file, so delegating to
					// parent...
					cachedClass = super.loadClass(name);
				}
			}
			return cachedClass;

		}
	}

	private static class LoaderInfo {
		public LoaderInfo(String pyroLiteJarName) {
			File file = new File(pyroLiteJarName);
			ClassLoader loader = null;
			Exception error = null;
			try {
				if (!file.isFile())
					throw new FileNotFoundException(pyroLiteJarName);
				loader = new CustomClassLoader(file);
			}
			catch (MalformedURLException | FileNotFoundException e) {
				error = e;
				loader = null;
			}

			this.d_pyroClassLoader = new WeakReference<>(loader);
			this.d_pyroClassLoaderError = error;
		}

		private final WeakReference<ClassLoader> d_pyroClassLoader;
		private final Exception d_pyroClassLoaderError;
	}
}
