package app.constants;

import java.io.Serializable;

import app.text.Separator;

/**
 * Holder for the shared {@link Separator} constant.
 */
public class SeparatorHolder implements Serializable {

    /**
     * String separator, defined as a plain space.
     */
    public static final Separator SEPARATOR = new Separator(Character.toString(' '));
}
