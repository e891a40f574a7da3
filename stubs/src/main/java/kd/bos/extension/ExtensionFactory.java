// Stand-in for the host platform: the extensions of an interface. An extension is named by its class;
// a name that no class of the program implements finds none.
package kd.bos.extension;

public class ExtensionFactory<T> {
    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    /** A new instance of the extension with that name, or null when there is none of this interface. */
    public T getExtension(String name) {
        try {
            Class<?> found = Class.forName(name);
            return type.isAssignableFrom(found) ? type.cast(found.getDeclaredConstructor().newInstance()) : null;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("extension " + name + " cannot be created", e);
        }
    }
}
