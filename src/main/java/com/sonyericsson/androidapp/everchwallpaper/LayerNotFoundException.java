/*
 * Unchecked exception thrown when a lookup by layer id finds no matching layer.
 */
package com.sonyericsson.androidapp.everchwallpaper;

public class LayerNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1750105244210233299L;

    public LayerNotFoundException(final String message) {
        super(message);
    }
}
