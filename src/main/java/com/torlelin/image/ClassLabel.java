/*
 * Wraps a Class so that its string form is the class's fully qualified name.
 */
package com.torlelin.image;

public class ClassLabel {

    private Class<?> clazz;

    ClassLabel(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public String toString() {
        return clazz.getName();
    }

}
