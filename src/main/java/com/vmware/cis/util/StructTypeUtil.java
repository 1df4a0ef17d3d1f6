/*
 * Fills a caller-supplied map from canonical vAPI struct names to StructType definitions, taken
 * from observability and cis definition classes. Every entry goes through add, which throws rather
 * than overwrite a key that is already present. That covers clashes inside the list and keys the
 * map already held. If a clash is hit partway through, entries added before it stay in the map.
 */
package com.vmware.cis.util;

import com.vmware.appliance.observability.ConsumersDefinitions;
import com.vmware.appliance.observability.DefaultMetricsDefinitions;
import com.vmware.appliance.observability.ServicesDefinitions;
import com.vmware.appliance.observability.TopicsDefinitions;
import com.vmware.appliance.observability.internal.PluginsDefinitions;
import com.vmware.cis.SessionDefinitions;
import com.vmware.cis.TasksDefinitions;
import com.vmware.cis.task.StructDefinitions;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.internal.util.Validate;

import java.util.Map;

/**
 * Utility class that holds a method for populating a mapping of canonical
 * names to struct types.
 *
 */
public final class StructTypeUtil {

    /**
     * Precondition: mapping is non-null and accepts puts. Calling this twice on the same map
     * throws on the first key, "com.vmware.appliance.observability.consumers.summary", before
     * anything is put, so the second call leaves the map unchanged.
     */
    public static void populateCanonicalNameToStructTypeMap(
        Map<String, StructType> mapping) {
        Validate.notNull(mapping);

        add(mapping, "com.vmware.appliance.observability.consumers.summary",
            ConsumersDefinitions.summary);
        add(mapping, "com.vmware.appliance.observability.consumers.info",
            ConsumersDefinitions.info);
        add(mapping, "com.vmware.appliance.observability.consumers.create_spec",
            ConsumersDefinitions.createSpec);
        add(mapping, "com.vmware.appliance.observability.consumers.update_spec",
            ConsumersDefinitions.updateSpec);
        add(mapping, "com.vmware.appliance.observability.default_metrics.summary",
            DefaultMetricsDefinitions.summary);
        add(mapping, "com.vmware.appliance.observability.default_metrics.info",
            DefaultMetricsDefinitions.info);
        add(mapping, "com.vmware.appliance.observability.services.summary",
            ServicesDefinitions.summary);
        add(mapping, "com.vmware.appliance.observability.services.info",
            ServicesDefinitions.info);
        add(mapping, "com.vmware.appliance.observability.services.create_spec",
            ServicesDefinitions.createSpec);
        add(mapping, "com.vmware.appliance.observability.topics.summary",
            TopicsDefinitions.summary);
        add(mapping, "com.vmware.appliance.observability.internal.plugins.summary",
            PluginsDefinitions.summary);
        add(mapping, "com.vmware.appliance.observability.internal.plugins.info",
            PluginsDefinitions.info);
        add(mapping, "com.vmware.appliance.observability.internal.plugins.create_spec",
            PluginsDefinitions.createSpec);
        add(mapping, "com.vmware.appliance.observability.internal.plugins.update_spec",
            PluginsDefinitions.updateSpec);
        add(mapping, "com.vmware.cis.session.info", SessionDefinitions.info);
        add(mapping, "com.vmware.cis.tasks.get_spec", TasksDefinitions.getSpec);
        add(mapping, "com.vmware.cis.tasks.filter_spec", TasksDefinitions.filterSpec);
        // These three entries read from com.vmware.cis.task.StructDefinitions, which the import
        // selects, not from the StructDefinitions class in the observability internal package.
        add(mapping, "com.vmware.cis.task.progress", StructDefinitions.progress);
        add(mapping, "com.vmware.cis.task.common_info", StructDefinitions.commonInfo);
        add(mapping, "com.vmware.cis.task.info", StructDefinitions.info);

    }

    private static void add(Map<String, StructType> mapping, String key, StructType structType) {
        // containsKey rather than get is used, so a key already mapped to null still counts as a
        // duplicate; without this check put would silently replace the earlier struct.
        if (mapping.containsKey(key)) {
            throw new IllegalArgumentException(
                    "Two structures with the same canonical name detected: " +
                            key + ". Unable to populate the map.");
        }
        mapping.put(key, structType);
    }
}
