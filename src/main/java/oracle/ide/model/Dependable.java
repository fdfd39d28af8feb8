package oracle.ide.model;

/** A dependency of a project. */
public interface Dependable {
    /** Gets the element that is depended on. */
    Element getSource();
}
