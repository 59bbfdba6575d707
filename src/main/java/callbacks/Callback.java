package callbacks;

/**
 * Marks an object that a client hands its results to.
 */
public interface Callback {
}
