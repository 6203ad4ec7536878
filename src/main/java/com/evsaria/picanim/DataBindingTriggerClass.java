/*
 * Declares an empty public class with no fields, methods or behaviour of its own.
 */
package com.evsaria.picanim;

public class DataBindingTriggerClass {
}
