/*
 * Spring service that runs one PowerShell command per call and reports true only when the
 * command's whole output reads exactly "Running".
 */
package com.ixleria.app.client.data.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.springframework.stereotype.Service;

@Service
public class IpHelperService {

	/**
	 * Asks PowerShell for the status of the Windows IP Helper service (iphlpsvc). Any failure,
	 * including a missing PowerShell, counts as not running.
	 */
	public boolean isRunning() {
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("powershell", "-Command",
					"(Get-Service -Name iphlpsvc).Status");
			Process process = processBuilder.start();

			StringBuilder output = new StringBuilder();
			// Output is read to the end before waitFor, so a filled pipe cannot stall the child
			// process while this thread waits.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					output.append(line);
				}
			}
			// Both a zero exit code and the exact trimmed text are required: "Stopped" or a
			// non-zero exit gives false. Lines are joined without separators, so output of more
			// than one line never matches.
			return process.waitFor() == 0 && output.toString().trim().equals("Running");
		} catch (Exception e) {
			return false;
		}
	}
}
