/*
 * Supplies the Robolectric runner that every test in this package names, changing only the
 * class-loader configuration.
 */
package android.zh.libxmap;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs every test of the library. Robolectric would instrument this library's classes (their
 * package starts with android.) and make their native methods no-ops; left alone, they load and
 * call the real libxmap.so. A .so binds to one class loader, so all tests share this one config.
 */
public class XMapTestRunner extends RobolectricTestRunner {
	public XMapTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * Starts from the configuration built by super and adds only the exemption of classes under
	 * android.zh.libxmap from instrumentation.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotInstrumentPackage("android.zh.libxmap")
				.build();
	}
}
