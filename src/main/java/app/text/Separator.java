/*
 * Holds one separator string as an immutable, serializable value.
 */
package app.text;

import java.io.Serializable;

public final class Separator implements Serializable {
    public final String value;

    public Separator(String value) {
        this.value = value;
    }
}
