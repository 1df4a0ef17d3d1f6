/*
 * Maps each provider name to the provider string it reports under: every entry except gw_span maps
 * to "OBS", matching Constants.gsObsProvider.
 */
package com.vmware.observability.gateway.utils;

public class Enums {
public enum EnumProvider
{
   collector("OBS"),
   filesystem("OBS"),
   ThreadStateTopic("OBS"),
   observer("OBS"),
   ResourceUsage("OBS"),
   ServiceState("OBS"),
   system("OBS"),
   gw_span("gw_span");
   
   private String _value;
   private EnumProvider(String value)
   {
      _value = value;
   }
   
   public String value()
   {
      return _value;
   }
}


}
