/*
 * Holds a message either as a parsed value or as serialized bytes, converting on demand. Both
 * fields are volatile and writers lock on the instance, so the bytes fast path needs no lock.
 */
package app.ads;

public class LazyMessageField {
    public volatile MessageData value;
    public volatile ByteSequence bytes;

    static {
        ExtensionLookup.initialize();
    }

    public final int size() {
        // Cached bytes win; their length is read from the ArrayByteSequence array, so any other
        // ByteSequence subtype would fail the cast.
        if (this.bytes != null) {
            return ((ArrayByteSequence) this.bytes).bytes.length;
        }
        if (this.value != null) {
            return this.value.serializedSize();
        }
        return 0;
    }

    public final ByteSequence getBytes() {
        if (this.bytes != null) {
            return this.bytes;
        }
        // Double-checked: a thread that waited on the lock finds the bytes the first thread stored
        // and returns them without serializing again.
        synchronized (this){
            if (this.bytes != null) {
                return this.bytes;
            }
            if (this.value == null) {
                this.bytes = ByteSequence.EMPTY;
            } else {
                this.bytes = this.value.toBytes();
            }
            return this.bytes;
        }
    }

    public final void setValue(MessageData value) {
        // Only the first value is kept; later calls return without change.
        if (this.value == null) {
            synchronized (this) {
                if (this.value != null) {
                    return;
                }
                this.value = value;
                this.bytes = ByteSequence.EMPTY;
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LazyMessageField)) {
            return false;
        }
        LazyMessageField cast = (LazyMessageField) other;
        MessageData messageValue = this.value;
        MessageData priorValue = cast.value;
        if (messageValue == null && priorValue == null) {
            return getBytes().equals(cast.getBytes());
        }
        if (messageValue != null && priorValue != null) {
            return messageValue.equals(priorValue);
        }
        // Mixed case: the side lacking a value is given the other side's default instance, so
        // equals changes that object's state.
        if (messageValue != null) {
            cast.setValue(messageValue.defaultInstance());
            return messageValue.equals(cast.value);
        }
        setValue(priorValue.defaultInstance());
        return this.value.equals(priorValue);
    }

    @Override
    public int hashCode() {
        // A constant keeps objects that are equal in different forms hashing alike.
        return 1;
    }
}
