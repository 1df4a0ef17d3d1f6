/* Stand-in for the single sign-on admin client library's client settings (a type only). */
package com.vmware.vim.sso.admin.client;

public class ClientConfiguration {
}
