package selvoza.compiler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods and constructors by name and by the runtime types of the arguments, searching
 * superclasses, with boxing and varargs; failures are thrown as RuntimeException.
 */
public final class JCaller
{
	private JCaller()
	{
	}

	/**
	 * Calls a method of the target by name.
	 * 
	 * @return the value that the method returns
	 */
	@SuppressWarnings("unchecked")
	public static <E> E call(Object target, String method, Object... args)
	{
		// The class is searched first, then its superclasses. When several overloads accept the
		// arguments, the first one found is called, and Java leaves the order of
		// getDeclaredMethods unspecified. A null target throws NullPointerException here.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(method) && accepts(m, args))
					try
					{
						m.setAccessible(true);
						return (E) m.invoke(target, arguments(m, args));
					}
					catch (InvocationTargetException e)
					{
						// An exception thrown by the method itself is rethrown wrapped, with that
						// exception as the cause.
						throw new RuntimeException(e.getCause());
					}
					catch (IllegalAccessException e)
					{
						throw new RuntimeException(e);
					}
		throw new RuntimeException("No method " + method + " in " + target.getClass().getName());
	}

	/**
	 * Creates an instance of the named class.
	 */
	public static Object newInstance(String className, Object... args)
	{
		try
		{
			return newInstance(Class.forName(className), args);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates an instance of the class with the constructor that takes the arguments.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> objClass, Object... args)
	{
		for (Constructor<?> c : objClass.getDeclaredConstructors())
			if (accepts(c, args))
				try
				{
					c.setAccessible(true);
					return (T) c.newInstance(arguments(c, args));
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException(e.getCause());
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e);
				}
		throw new RuntimeException("No constructor of " + objClass.getName() + " for these arguments");
	}

	private static boolean accepts(Executable e, Object[] args)
	{
		Class<?>[] types = e.getParameterTypes();
		// Parameters before the varargs array must match one argument each.
		int fixed = e.isVarArgs() ? types.length - 1 : types.length;
		if (args.length < fixed || (!e.isVarArgs() && args.length != fixed))
			return false;
		for (int i = 0; i < fixed; i++)
			if (!fits(types[i], args[i]))
				return false;
		// A last argument that already fits the array type is passed as the array itself.
		// Otherwise, each trailing argument must fit the component type, e.g. ("a", "b") for
		// String....
		if (e.isVarArgs() && !(args.length == types.length && fits(types[fixed], args[fixed])))
			for (int i = fixed; i < args.length; i++)
				if (!fits(types[fixed].getComponentType(), args[i]))
					return false;
		return true;
	}

	private static Object[] arguments(Executable e, Object[] args)
	{
		Class<?>[] types = e.getParameterTypes();
		int fixed = types.length - 1;
		// This is the same test as in accepts, so these arguments are passed unchanged.
		if (!e.isVarArgs() || (args.length == types.length && fits(types[fixed], args[fixed])))
			return args;
		Object[] result = new Object[types.length];
		System.arraycopy(args, 0, result, 0, fixed);
		// Array.set unboxes and widens into a primitive component type, so an Integer can fill a
		// long[].
		Object rest = java.lang.reflect.Array.newInstance(types[fixed].getComponentType(), args.length - fixed);
		for (int i = fixed; i < args.length; i++)
			java.lang.reflect.Array.set(rest, i - fixed, args[i]);
		result[fixed] = rest;
		return result;
	}

	private static boolean fits(Class<?> type, Object arg)
	{
		// Null fits any reference type and never a primitive.
		if (arg == null)
			return !type.isPrimitive();
		if (!type.isPrimitive())
			return type.isInstance(arg);
		// a primitive parameter takes its own box, or a box that widens to it
		String widening = "Byte Short Character Integer Long Float Double";
		String from = arg.getClass().getSimpleName();
		// The primitive's box name, e.g. int gives "Integer".
		String to = java.lang.invoke.MethodType.methodType(type).wrap().returnType().getSimpleName();
		if (from.equals(to))
			return true;
		// Boolean never widens, nothing widens to char, and char does not widen to short.
		if (to.equals("Boolean") || from.equals("Boolean") || to.equals("Character") || to.equals("Short") && from.equals("Character"))
			return false;
		// Widening runs rightwards in the list. For example, Integer (at 21) fits Long (29), Float
		// and Double, but not Short (5).
		return widening.indexOf(from) >= 0 && widening.indexOf(from) < widening.indexOf(to);
	}
}
