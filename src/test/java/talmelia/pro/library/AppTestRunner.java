package talmelia.pro.library;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.Server;

/**
 * Robolectric's runner with the stand-in server running: its classes stay outside Robolectric's
 * sandboxes, so that one server serves every test of the JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		Server.start();
	}

	/** After each test, its screens close (in the test's sandbox, where AppDriver was loaded). */
	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppDriver.class.getName()).getMethod("closeAll").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		super.afterTest(method, bootstrappedMethod);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("standin").build();
	}
}
