/*
 * Passes single plugin entries, parsed from JSON strings, to PluginValidator and checks which it
 * accepts. The accepted entries give a working key set for the daemon, periodic and threshold
 * types. Each refused entry breaks one rule, such as a key foreign to its type, a missing required
 * key, publish without matching topics, or a negative period. Script entries are also checked
 * against the shell functions their file defines.
 */
package com.vmware.stellar.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class PluginValidatorTest {

	/**
	 * Each entry is validated under the plugin name test.
	 */
	private static boolean valid(String entry) {
		JsonObject json = JsonParser.parseString(entry).getAsJsonObject();
		return new PluginValidator("test", json).validatePluginData();
	}

	@Test
	public void acceptsTheEntriesOfEachType() {
		// A daemon entry needs listenToTopics, with each item naming a source and a topic.
		assertTrue(valid("{\"type\":\"daemon\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"listenToTopics\":[{\"source\":\"s\",\"topic\":\"t\"}]}"));
		// publish yes is paired here with the publishToTopics it requires.
		assertTrue(valid("{\"type\":\"periodic\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"period\":5,\"runlength\":1,\"iterations\":3,"
				+ "\"publish\":\"yes\",\"publishToTopics\":[\"t\"]}"));
		// Each thresholdData item carries its source, topic, path, value type, unit, operand and
		// value.
		assertTrue(valid("{\"type\":\"threshold\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"thresholdData\":[{\"source\":\"s\",\"topic\":\"t\","
				+ "\"pathToKey\":\"a.b\",\"valueType\":\"int\",\"unit\":\"u\",\"operand\":\">\",\"value\":1}]}"));
	}

	@Test
	public void refusesMissingOrMisplacedKeys() {
		// an unknown key, class and script together, no fingerPrint, an unknown type
		assertFalse(valid("{\"type\":\"onetime\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"colour\":\"red\"}"));
		assertFalse(valid("{\"type\":\"onetime\",\"class\":\"a.B\",\"script\":\"/x.sh\",\"fingerPrint\":\"1\"}"));
		assertFalse(valid("{\"type\":\"onetime\",\"class\":\"a.B\"}"));
		// The type differs from daemon only by case, so type names are matched case-sensitively.
		assertFalse(valid("{\"type\":\"Daemon\",\"class\":\"a.B\",\"fingerPrint\":\"1\"}"));
		// publish without topics, topics without publish
		assertFalse(valid("{\"type\":\"onetime\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"publish\":\"yes\"}"));
		assertFalse(valid("{\"type\":\"onetime\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"publish\":\"no\",\"publishToTopics\":[\"t\"]}"));
		// keys of another type
		assertFalse(valid("{\"type\":\"onetime\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"listenToTopics\":[{\"source\":\"s\",\"topic\":\"t\"}]}"));
		assertFalse(valid("{\"type\":\"daemon\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"period\":5,\"runlength\":1}"));
		assertFalse(valid("{\"type\":\"onetime\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"thresholdData\":[{}]}"));
		// periodic without runlength, with a negative period; a threshold entry without unit
		assertFalse(valid("{\"type\":\"periodic\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"period\":5}"));
		assertFalse(valid("{\"type\":\"periodic\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"period\":-5,\"runlength\":1}"));
		// This entry equals the accepted threshold entry except that unit is missing.
		assertFalse(valid("{\"type\":\"threshold\",\"class\":\"a.B\",\"fingerPrint\":\"1\",\"thresholdData\":[{\"source\":\"s\",\"topic\":\"t\","
				+ "\"pathToKey\":\"a.b\",\"valueType\":\"int\",\"operand\":\">\",\"value\":1}]}"));
	}

	@Test
	public void checksAScriptForTheFunctionsOfItsType() throws Exception {
		File script = File.createTempFile("plugin", ".sh");
		// register, unregister, cleanup and execute are enough for a onetime script.
		Files.write(script.toPath(), "register(){ :; }\nunregister(){ :; }\ncleanup(){ :; }\nexecute(){ :; }\n".getBytes());
		// The temporary script path is spliced in, and the second placeholder appends the keys
		// specific to each type.
		String entry = "{\"type\":\"%s\",\"script\":\"" + script + "\",\"fingerPrint\":\"1\"%s}";
		assertTrue(valid(String.format(entry, "onetime", "")));
		// a periodic script lacks onStart, onStop and deflate; a daemon may not be a script
		assertFalse(valid(String.format(entry, "periodic", ",\"period\":5,\"runlength\":1")));
		assertFalse(valid(String.format(entry, "daemon", ",\"listenToTopics\":[{\"source\":\"s\",\"topic\":\"t\"}]")));
	}
}
