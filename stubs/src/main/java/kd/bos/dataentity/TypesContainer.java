// Stand-in for the host platform (not the platform itself): creates an instance of a type known by its class name.
package kd.bos.dataentity;

public class TypesContainer {
	public static Object createInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className, e);
		}
	}
}
