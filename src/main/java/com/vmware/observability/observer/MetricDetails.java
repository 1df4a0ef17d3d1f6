/*
 * Holds one metric's configuration: window size, unit, linked system resource, the services it
 * applies to, and an optional derivation method found by reflection on a class that is loaded once
 * into a shared static field. The constructor loads that class, so it must run before setMethod.
 * Blank resource or method names are stored as null.
 */
package com.vmware.observability.observer;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.HashSet;

public class MetricDetails {
	private int miWindowSize;
	private String msSystemResource;
	private Method moMethod;
	private String msUnit;
	private HashSet<String> moServices;
	private static Class methodsClass;
	private static String defaultClass = "com.vmware.observability.observer.DerivativeMethods";
	
	public MetricDetails() throws Exception {
		 // The class is loaded only on the first construction and is then shared by every
		 // instance.
		 if (methodsClass == null) {		
			 methodsClass = Class.forName(defaultClass);
		 }

	}
	
	public String getSystemResource() {
		return msSystemResource;
	}

	public void setSystemResource(String systemResource) {
		if (systemResource == null || systemResource.trim().isEmpty()) {
			msSystemResource = null;
		} else {
			msSystemResource = systemResource;
		}
	}
	
	public String getUnit() {
		return msUnit;
	}

	public void setUnit(String unit) {
		this.msUnit = unit;
	}

	public Method getMethod() {
		return moMethod;
	}
	
	public void setMethod(String methodName) throws Exception {
		if (methodName == null || methodName.trim().isEmpty()) {
			moMethod = null;
		} else {
			// The method must be public and take (String, JsonObject, String); an unknown name
			// makes setMethod throw.
			moMethod = methodsClass.getMethod(methodName,String.class, JsonObject.class, String.class);
		}
	}

	public HashSet<String> getServices() {
		return moServices;
	}

	public void setServices(HashSet<String> services) {
		this.moServices = services;
	}

	public int getWindowSize() {
		return miWindowSize;
	}

	public void setWindowSize(int miWindowSize) {
		this.miWindowSize = miWindowSize;
	}
}
