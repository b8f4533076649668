/*
 * Builds a machine fingerprint from the local hostname and the set of MAC addresses reported by
 * PowerShell's Get-NetAdapter. The MAC path starts a powershell child process and reads its JSON
 * output. It wraps a single-object result into an array, then filters adapters before collecting
 * their addresses. Failures from either source are wrapped in FingerprintException with a
 * localized message from the Messages bundle. The MAC lookup only works where powershell and
 * Get-NetAdapter are available.
 */
package com.ixleria.app.client.data.service;

import com.ixleria.app.client.data.model.LicenseFingerprint;
import com.ixleria.app.client.data.model.exceptions.FingerprintException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class NetworkingUtils {
	private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());

	/**
	 * The hostname is resolved first, and if that fails no PowerShell process is started.
	 */
	public LicenseFingerprint getFingerprint() throws FingerprintException {
		String hostName = getHostname();
		Set<String> macAddresses = getMacAddresses();
		return new LicenseFingerprint(hostName, macAddresses);
	}

	public String getHostname() throws FingerprintException {
		String hostname;
		try {
			InetAddress localMachine = InetAddress.getLocalHost();
			hostname = localMachine.getHostName();
			System.out.println("Server Host Name: hostname=" + hostname);
		} catch (UnknownHostException e) {
			throw new FingerprintException(bundle.getString("error.FingerprintHostname"), e);
		}
		return hostname;
	}

	private Set<String> getMacAddresses() throws FingerprintException {
		Set<String> macAddresses = new HashSet<>();

		try {
			String adapters = getNetworkAdaptersJsonString();
			JSONArray json = new JSONArray(adapters);
			// Adapters whose name contains "wsl" in any letter case are skipped and blank MACs are
			// dropped; the HashSet collapses duplicates, so two adapters sharing a MAC yield one
			// entry.
			for (int i = 0; i < json.length(); i++) {
				JSONObject adapterJson = json.getJSONObject(i);
				String name = adapterJson.getString("Name");

				if (!name.toLowerCase().contains("wsl")) {
					String mac = adapterJson.getString("MacAddress");
					if (!mac.isBlank()) {
						macAddresses.add(mac);
					}
				}
			}
		} catch (Exception e) {
			// Every exception is caught here, including org.json errors for a missing or
			// non-string Name or MacAddress, so any parse or process failure surfaces as
			// FingerprintException.
			throw new FingerprintException(bundle.getString("error.FingerprintMac"), e);
		}

		return macAddresses;
	}

	private String getNetworkAdaptersJsonString() throws IOException, InterruptedException {
		StringBuilder output = new StringBuilder();
		ProcessBuilder processBuilder = new ProcessBuilder("powershell", "-Command",
				"Get-NetAdapter | Select-Object -Property Name, MacAddress | ConvertTo-Json");

		Process process = processBuilder.start();

		InputStream inputStream = process.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = reader.readLine()) != null) {
			output.append(line);
		}
		reader.close();

		process.waitFor();

		// A single adapter is returned as an object, wrap it into an array
		if (output.charAt(0) == '{') {
			// If powershell printed nothing, the charAt(0) check above throws
			// StringIndexOutOfBoundsException, which getMacAddresses reports as
			// FingerprintException.
			output.insert(0, '[');
			output.append(']');
		}

		return output.toString();
	}

	/**
	 * Collects the textual form of every non-loopback, site-local address on all interfaces, such
	 * as 192.168.x.x or 10.x.x.x for IPv4.
	 */
	private Set<String> getIPAddresses() throws FingerprintException {
		Set<String> ipAddresses = new HashSet<>();

		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					if ( ! inetAddress.isLoopbackAddress()) {
						if (inetAddress.isSiteLocalAddress()) {
							ipAddresses.add(inetAddress.getHostAddress());
							System.out.println("ip: " + inetAddress.getHostAddress());
						}
					}
				}
			}
		} catch (SocketException e) {
			throw new FingerprintException(bundle.getString("error.FingerprintIP"), e);
		}

		return ipAddresses;
	}
}
