/*
 * Extension schema for lite messages: looks extensions up in an ExtensionLookup registry and
 * treats a message as extensible purely by its type.
 */
package app.ads;

/**
 * Only findExtension and hasExtensions are implemented; the other operations throw a NullPointerException.
 */
public final class LiteExtensionSchema extends ExtensionHandler {

    @Override
    public final ExtensionFields extensionsOf(Object message) {
        // The cast runs first, so a message that is not an ExtensibleMessage fails with
        // ClassCastException before the throw.
        ExtensionFields extensions = ((ExtensibleMessage) message).extensions;
        throw null;
    }

    @Override
    public final ExtensionFields mutableExtensionsOf(Object message) {
        ExtensibleMessage extensible = (ExtensibleMessage) message;
        throw null;
    }

    @Override
    public final Object findExtension(ExtensionLookup registry, MessageData defaultInstance, int number) {
        // The key pairs the containing type's default instance with the field number; the cast
        // only narrows the static type of what the table holds.
        return (ExtensionDescriptor<?, ?>) registry.extensions.get(new MessageNumberKey(defaultInstance, number));
    }

    @Override
    public final <UT, UB> UB parseExtension(FieldReader reader, Object extension, ExtensionLookup registry, ExtensionFields extensions, UB unknownFields, UnknownFieldHandler<UT, UB> unknownFieldHandler) {
        throw null;
    }

    @Override
    public final void makeImmutable(Object message) {
        ExtensionFields extensions = ((ExtensibleMessage) message).extensions;
        throw null;
    }

    @Override
    public final void readSetItem(FieldReader reader, Object extension, ExtensionLookup registry, ExtensionFields extensions) {
        throw null;
    }

    @Override
    public final void readSetItemBytes(ByteSequence data, Object extension, ExtensionLookup registry, ExtensionFields extensions) {
        throw null;
    }

    @Override
    public final boolean hasExtensions(MessageData message) {
        // Depends only on the type, not on whether any extension is set.
        return message instanceof ExtensibleMessage;
    }
}
