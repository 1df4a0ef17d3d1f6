/*
 * Declares an empty public class with no fields or methods.
 */
package com.vmware.appliance.observability;

public class StructDefinitions {
}
