// Stand-in for com.gu:option's UnitFunction (not served), which the dirchooser library calls: a
// function that returns nothing.
package com.gu.option;

public interface UnitFunction<T> {

    void apply(T value);
}
