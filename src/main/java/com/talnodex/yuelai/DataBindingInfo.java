/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.talnodex.yuelai;

public class DataBindingInfo {
}
