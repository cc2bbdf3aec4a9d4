// Stand-in for com.gu:option's Option (not served), which the dirchooser library calls: a value
// that may be missing.
package com.gu.option;

public class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    // none for null, else some
    public static <T> Option<T> option(T value) {
        return new Option<>(value);
    }

    public T get() {
        return value;
    }

    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
