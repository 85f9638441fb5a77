/*
 * Abstract root type with no members, combining Cloneable with both message interfaces.
 */
package app.ads;

import app.messaging.MessageMarker;

public abstract class BaseMessage implements Cloneable, MessageContract, MessageMarker {}
