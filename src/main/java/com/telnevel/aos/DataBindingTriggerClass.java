/*
 * Declares an empty public class with no fields or methods.
 */
package com.telnevel.aos;

public class DataBindingTriggerClass {
}
