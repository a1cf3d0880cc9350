package xy.phoyo.pack.catalog;

/**
 * This class must be present in a package, so that the package is actually
 * detected on the classpath.
 */
public class ClassInPackage {

}
