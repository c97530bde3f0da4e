package com.belvolio;

/**
 * Where the wallet server is. serverip names this machine, where the server's stand-in in
 * stubs/ listens; base_url followed by an API's name is that API's URL.
 */
public class Setting {

	public static final String serverip = "localhost:8443";
	public static final String clientKey = "belvolio-android";
	public static final String base_url = "https://" + serverip + "/api/";
	public static final String History = "mcoin/history";
	public static final String McoinToMcoin = "mcoin/transfer";
	public static final String MPCurrentPrice = "mp/price";
}
