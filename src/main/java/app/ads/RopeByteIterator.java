/*
 * Walks a rope's bytes in order by chaining iterators over its leaf pieces; current holds the
 * active leaf iterator and becomes null after the last leaf.
 */
package app.ads;

import java.util.NoSuchElementException;

public final class RopeByteIterator extends ByteIteratorBase {
    public final RopePieces pieces;
    public ByteIteratorBase current;

    public RopeByteIterator(RopeBytes rope) {
        super(1);
        this.pieces = new RopePieces(rope);
        this.current = nextPieceIterator();
    }


    @Override
    public final byte nextByte() {
        ByteIteratorBase iterator = this.current;
        // Null means every leaf is used up.
        if (iterator == null) {
            throw new NoSuchElementException();
        }
        byte value = iterator.nextByte();
        // Moving on as soon as a leaf runs out lets hasNext be a plain null check.
        if (!this.current.hasNext()) {
            this.current = nextPieceIterator();
        }
        return value;
    }

    public final ByteIteratorBase nextPieceIterator() {
        if (this.pieces.hasNext()) {
            LeafBytes leaf = this.pieces.next();
            return new LeafByteIterator(leaf);
        }
        return null;
    }

    @Override
    public final boolean hasNext() {
        return this.current != null;
    }


}
