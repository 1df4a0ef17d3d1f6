/* Stand-in for the single sign-on client library's request for a token: its lifetime in seconds. */
package com.vmware.vim.sso.client;

public class TokenSpec {
	private final long mlTokenLifetime;

	private TokenSpec(long tokenLifetime) {
		mlTokenLifetime = tokenLifetime;
	}

	public long getTokenLifetime() {
		return mlTokenLifetime;
	}

	public static class DelegationSpec {
		public DelegationSpec(boolean delegable, Object delegateTo) {
		}
	}

	public static class Builder {
		private final long mlTokenLifetime;

		public Builder(long tokenLifetime) {
			mlTokenLifetime = tokenLifetime;
		}

		public Builder delegationSpec(DelegationSpec delegationSpec) {
			return this;
		}

		public TokenSpec createTokenSpec() {
			return new TokenSpec(mlTokenLifetime);
		}
	}
}
