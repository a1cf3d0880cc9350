package xy.phoyo.effect;

/**
 * This is a marker class which simply indicates the effect package.
 *
 */
public class ClassInEffectPackage {
}
