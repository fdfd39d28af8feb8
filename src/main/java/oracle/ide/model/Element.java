package oracle.ide.model;

/** An element of the project model, such as the source of a dependency. */
public interface Element {
}
