package xy.phoyo;

/**
 * <p>
 * Placeholder class in the main package of this app.
 * </p>
 */
@SuppressWarnings("unused")
public class ClassInMainPackage { }
