/*
 * Holds the enums that name resource kinds, plugin method slots with their positions, plugin types
 * bound to their classes, plugin definition keys, yes/no words, database kinds, and script plugin
 * class and method names. Several enums wrap strings from Constants, so the two must change
 * together.
 */
package com.vmware.stellar.common;

import com.vmware.stellar.plugin.Authenticate;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.OnDemand;
import com.vmware.stellar.plugin.OneTime;
import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.plugin.Threshold;

public class Enums {
	public enum geResourceType {
		CPU,
		RAM,
		DISK_READ,
		DISK_WRITE,
		DISK_QUOTA,
		NETWORK_READ,
		NETWORK_WRITE,
		NETWORK_QUOTA
	}
	
	/**
	 * Positions are not unique: execute and valueAt both map to 3, so a lookup by position cannot
	 * tell them apart. The others run from 0 to 9.
	 */
	public enum EnumPluginMethods{
		register(0),
		unregister(1),
		cleanup(2),
		execute(3),
		valueAt(3),
		onStart(4),
		onStop(5),
		deflate(6),
		drain(7),
		setPublishTopics(8),
		setConsumeTopics(9);
		
		private int position;
		
		EnumPluginMethods(int method){
			this.position = method;
		}

		public int getPosition(){
			return position;
		}
	}

    /**
     * Each constant carries the plugin class for its type; the names are lowercase, so valueOf
     * needs that exact case.
     */
    public enum EnumPluginTypes{
        daemon(Daemon.class),
        periodic(Periodic.class),
        onetime(OneTime.class),
        ondemand(OnDemand.class),
        threshold(Threshold.class),
        authenticate(Authenticate.class);
        
        private Class _class;
        
        EnumPluginTypes(Class classType) {
            _class = classType;
        }
        
        public Class getPluginClassType(){
            return _class;
        }
    }
	
	/**
	 * value() is the key's spelling, which differs in case from name(), e.g. LISTENTOTOPICS has
	 * the value listenToTopics.
	 */
	public enum EnumPluginKeys {
		CLASS("class"),
		SCRIPT("script"),
		TYPE("type"),
		FINGERPRINT("fingerPrint"),
		PUBLISH("publish"),
		LISTENTOTOPICS("listenToTopics"),
		PUBLISHTOTOPICS("publishToTopics"),
	    PERIOD("period"),
		RUNLENGTH("runlength"),
		ITERATIONS("iterations"),
	    THRESHOLDDATA("thresholdData"),
		PRESTARTMETHODS("preStartMethods"),
		SINGLETONAPI("singletonApi");

		private String _value;
			
		EnumPluginKeys(String value) {
			_value = value;
		}
		
		public String value(){
			return _value;
		}
	}
	
	/**
	 * Maps y and yes to true, and n and no to false. Only these four lowercase names exist, so
	 * valueOf("Y") throws IllegalArgumentException.
	 */
	public enum EnumTrueFalse{
	    y(true),
	    yes(true),
	    n(false),
	    no(false);
	    
	    private boolean _value;
	    
	    EnumTrueFalse(boolean value) {
	        _value = value;
	    }
	    
	    public boolean value(){
	        return _value;
	    }
	}
    
    public enum EnumDbConnectionType{
        postgres,
        sqlite
    }

	/**
	 * value() returns a class name string from Constants, not a Class object as EnumPluginTypes
	 * does.
	 */
	public enum EnumScriptPluginClass{
		ondemand(Constants.ondemandScriptClass),
		onetime(Constants.onetimeScriptClass),
		periodic(Constants.periodicScriptClass),
		threshold(Constants.thresholdScriptClass);

		private String value;

		EnumScriptPluginClass(String val){
			this.value = val;
		}

		public String value(){
			return this.value;
		}
	}

	public enum EnumScriptPluginMethods{
		REGISTER(Constants.register),
		UNREGISTER(Constants.unregister),
		CLEANUP(Constants.cleanup),
		ONSTART(Constants.onStart),
		ONSTOP(Constants.onStop),
		EXECUTE(Constants.execute),
		DEFLATE(Constants.deflate),
		VALUEAT(Constants.valueAt);

		private String value;

		EnumScriptPluginMethods(String val){
			this.value = val;
		}

		public String value(){
			return this.value;
		}
	}
}
