package unnamed;

/** A plain marker on a parameter; it carries no meaning at run time. */
public @interface Marker {
}
