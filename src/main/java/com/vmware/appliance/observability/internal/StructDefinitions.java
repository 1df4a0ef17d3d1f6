package com.vmware.appliance.observability.internal;

/**
 * Class that defines all the structures for the package explicitly.
 */
public class StructDefinitions {
}
