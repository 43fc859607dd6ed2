package beldetia.struc;

/**
 * Replacement of the core library's molecule graph base type, which cannot be had. It owns the
 * document link: {@link #getDocument()} creates a document with this graph as main graph on
 * first use.
 */
public abstract class MoleculeGraph implements Cloneable {
    /** Set by MDocument when it takes this graph as main graph. */
    MDocument document;

    /**
     * Returns the document of this graph, creating it (with this graph as main graph) on first
     * use.
     */
    public MDocument getDocument() {
        if (document == null) {
            new MDocument(this);
        }
        return document;
    }

    public abstract int getAtomCount();

    /**
     * Shallow clone without the document link; subclasses copy their content.
     */
    @Override
    public MoleculeGraph clone() {
        try {
            MoleculeGraph g = (MoleculeGraph) super.clone();
            g.document = null;
            return g;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
