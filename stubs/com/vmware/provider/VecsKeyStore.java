/*
 * Stand-in for a store of the appliance's certificate store service: the read-only PKCS12 file
 * <dir>/<store name>.p12, where dir is the system property "vecs.store.dir" (default
 * /etc/vmware/vecs) and every file and key has the password "changeit" (stubs/vecs/setup.sh lays
 * the stores "machine" and "TRUSTED_ROOTS"). The password a caller gives is not checked.
 */
package com.vmware.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class VecsKeyStore extends KeyStoreSpi {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private KeyStore moStore;

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
		String name = ((VecsLoadStoreParameter) param).getStoreName();
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("vecs.store.dir", "/etc/vmware/vecs"), name + ".p12"))) {
			moStore = KeyStore.getInstance("PKCS12");
			moStore.load(in, PASSWORD);
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		throw new IOException("A store is loaded by its name (VecsLoadStoreParameter)");
	}

	private interface Read<T> {
		T get() throws KeyStoreException;
	}

	private static <T> T read(Read<T> read) {
		try {
			return read.get();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return moStore.getKey(alias, PASSWORD);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return read(() -> moStore.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return read(() -> moStore.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return read(() -> moStore.getCreationDate(alias));
	}

	@Override
	public Enumeration<String> engineAliases() {
		return read(() -> moStore.aliases());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return read(() -> moStore.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return read(() -> moStore.size());
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return read(() -> moStore.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return read(() -> moStore.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return read(() -> moStore.getCertificateAlias(cert));
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Read-only store");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Read-only store");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Read-only store");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Read-only store");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("Read-only store");
	}
}
