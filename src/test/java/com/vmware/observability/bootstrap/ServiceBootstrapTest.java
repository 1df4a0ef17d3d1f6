package com.vmware.observability.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.Sqlite;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;

/**
 * ServiceBootstrap, given an empty database file (as the API service leaves one when it starts
 * first), sets it up with the installed setup script and starts the installed plugin file's
 * plugins on it.
 */
public class ServiceBootstrapTest {
	private final List<Message> mlMessages = new CopyOnWriteArrayList<>();

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onMessage(Message message) {
		mlMessages.add(message);
	}

	@Test
	public void startsTheDefaultPluginsOnAnotherDatabase() throws Exception {
		String dbPath = Files.createTempDirectory("bootstrap") + "/other.db";
		assertTrue(new File(dbPath).createNewFile());
		EventBus.getDefault().register(this);

		ServiceBootstrap.main(new String[] {dbPath});

		assertEquals(dbPath, Constants.gsDefaultSqliteDbPath);
		assertEquals("1", Sqlite.getInstance().query(dbPath, "SELECT count(*) FROM stellarsettings WHERE name=?", "plugin.json.path").next().get(0));
		for (int i = 0; i < 100 && mlMessages.stream().noneMatch(m -> "loadAverage".equals(m.getProducer())); i++)
			Thread.sleep(100);
		assertTrue(mlMessages.stream().anyMatch(m -> "loadAverage".equals(m.getProducer()) && m.getMessage().contains("\"tasks\"")));
	}
}
