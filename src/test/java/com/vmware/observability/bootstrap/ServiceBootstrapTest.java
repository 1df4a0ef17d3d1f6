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
 * ServiceBootstrap, given a database path that does not exist yet, creates it with the installed
 * setup script and starts the installed plugin file's plugins on it.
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
		EventBus.getDefault().register(this);

		ServiceBootstrap.main(new String[] {dbPath});

		assertEquals(dbPath, Constants.gsDefaultSqliteDbPath);
		assertTrue(new File(dbPath).exists());
		assertEquals("1", Sqlite.getInstance().query(dbPath, "SELECT count(*) FROM stellarsettings WHERE name=?", "plugin.json.path").next().get(0));
		for (int i = 0; i < 100 && mlMessages.stream().noneMatch(m -> "loadAverage".equals(m.getProducer())); i++)
			Thread.sleep(100);
		assertTrue(mlMessages.stream().anyMatch(m -> "loadAverage".equals(m.getProducer()) && m.getMessage().contains("\"tasks\"")));
	}
}
