package kd.bos.dataentity;

/**
 * Stand-in for the Cosmic platform's type container: creates an object of a named class.
 */
public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
