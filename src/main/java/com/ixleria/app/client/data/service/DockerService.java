/*
 * Starts or stops the ilm-web-server Docker container depending on whether a license is valid, by
 * running docker CLI commands through runCmd. turnStartStopKeygenWebServerReverseProxy is the only
 * public entry point. The start and stop helpers catch DockerException and only log it, so callers
 * never learn whether the container changed state. Failure messages come from the Messages
 * resource bundle, which is loaded once per instance with the default locale.
 */
package com.ixleria.app.client.data.service;

import com.ixleria.app.client.data.model.exceptions.DockerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class DockerService {
	private ResourceBundle bundle = ResourceBundle.getBundle("Messages", Locale.getDefault());

	/**
	 * True leads to docker start and false to docker stop, and this method returns normally
	 * whether or not the command succeeded.
	 */
	public void turnStartStopKeygenWebServerReverseProxy(boolean licenseValid) {
		System.out.println("turnStartStopKeygenWebServerReverseProxy licenseValid=" + licenseValid);

		if (licenseValid) {
			startKeygenWebServerReverseProxy();
		} else {
			stopKeygenWebServerReverseProxy();
		}
	}

	private void startKeygenWebServerReverseProxy() {
		System.out.println("start docker 'start ilm-web-server'");
		String containerId = "ilm-web-server";
		try {
			startDockerContainer(containerId);
		} catch (DockerException e) {
			e.printStackTrace();
			System.out.println("Error stopping containerId=" + containerId);
		}
	}

	private void stopKeygenWebServerReverseProxy() {
		System.out.println("stop docker 'start ilm-web-server'");
		String containerId = "ilm-web-server";
		try {
			stopDockerContainer(containerId);
		} catch (DockerException e) {
			e.printStackTrace();
			System.out.println("Error stopping containerId=" + containerId);
		}
	}

	/**
	 * The command is built by plain concatenation, so containerId must contain no whitespace or
	 * runCmd would split it into extra arguments.
	 */
	private void stopDockerContainer(String containerId) throws DockerException {
		runCmd("docker stop " + containerId);
	}

	/**
	 * Same concatenation rule as stopDockerContainer: a containerId with whitespace would become
	 * several arguments.
	 */
	private void startDockerContainer(String containerId) throws DockerException {
		runCmd("docker start " + containerId);
	}

	private void getDockerPs() throws DockerException {
		String jsonString = runCmd("docker ps --format '{{json .}}'");
		JSONObject json = new JSONObject(jsonString);
		System.out.print("test");
	}

	/**
	 * Runtime.exec splits cmd on whitespace and runs it without a shell, so quotes and pipes are
	 * passed literally rather than interpreted. Stdout is read to the end, then stderr is drained,
	 * before waitFor, and the process streams are closed. Lines are joined with no separator. A
	 * nonzero exit code raises DockerException carrying that code.
	 */
	private String runCmd(String cmd) throws DockerException {
		System.out.println("runCmd cmd=" + cmd);
		Process process;
		try {
			process = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			// Reached when the process cannot be started at all, for example when the docker
			// executable cannot be found.
			throw new DockerException( bundle.getString("error.DockerPS"), e);
		}

		String line;
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				InputStream errors = process.getErrorStream(); OutputStream input = process.getOutputStream()) {
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
				sb.append(line);
			}
			// Stderr is discarded, so docker's own error text never reaches the DockerException;
			// only the exit code does.
			errors.transferTo(OutputStream.nullOutputStream());
		} catch (Exception e) {
			throw new DockerException( bundle.getString("error.DockerRead"), e);
		}

		int exitCode;
		try {
			// Blocks until the docker process exits, after both of its output streams have been
			// consumed.
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			throw new DockerException( bundle.getString("error.DockerWait"), e);
		}

		if (exitCode != 0) {
			System.out.println("Docker command returned an error code: " + exitCode);
			// The bundle's error.DockerRun pattern receives the exit code as its only format
			// argument.
			throw new DockerException(String.format(bundle.getString("error.DockerRun"), exitCode));
		}

		return sb.toString();
	}
}
