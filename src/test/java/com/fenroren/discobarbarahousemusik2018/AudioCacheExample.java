/*
 * Builds one AndroidHost and attaches a listener that prints every status change. It sends each
 * command and, after each one, prints only the new entries in sent, using the count that print
 * returns. Finally it destroys the service and prints what the destruction produced.
 */
package com.fenroren.discobarbarahousemusik2018;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService with Robolectric as Android, sends it the intents listed in
 * the system property "intents" (separated by ';') and prints each status change, each AudioCache
 * broadcast and each service started, then destroys the service. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		host.service.setListener((fromUri, status) -> System.out.println("status " + status + " " + fromUri));
		int shown = 0;
		// Without the property the only command is START, and each command is trimmed before
		// printing.
		for (String command : System.getProperty("intents", "START").split(";")) {
			System.out.println("> " + command.trim());
			host.send(command);
			shown = print(host, shown);
		}
		System.out.println("> destroy");
		host.destroy();
		print(host, shown);
	}

	/**
	 * Prints the entries from index shown onward and returns the new size, so the next call skips
	 * what is already printed.
	 */
	private static int print(AndroidHost host, int shown) {
		for (Intent intent : host.sent.subList(shown, host.sent.size())) {
			StringBuilder line = new StringBuilder(intent.getAction() != null
				? intent.getAction()
				: "start " + intent.getComponent().getClassName());
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String name : extras.keySet()) {
					// Each extra goes on its own indented line.
					line.append("\n    ").append(name).append(" = ").append(extras.get(name));
				}
			}
			System.out.println(line);
		}
		return host.sent.size();
	}
}
