/*
 * Stand-in helper (not part of any served library): implements a large host interface
 * (IProject, IMarker, IWorkbenchPage, ...) by forwarding each call to the public method of the
 * same name and parameter types on a plain object; any other call throws
 * UnsupportedOperationException.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class Forward {
	private Forward() {
	}

	/** The plain object behind a proxy made by as. */
	public static Object target(Object proxy) {
		return ((Handler) Proxy.getInvocationHandler(proxy)).target;
	}

	private static final class Handler implements InvocationHandler {
		final Object target;

		Handler(Object target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("equals") && args != null && args.length == 1)
				return proxy == args[0];
			Method m;
			try {
				m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName());
			}
			m.setAccessible(true);
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	public static <T> T as(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Handler(target)));
	}
}
