package com.lornelix.business.suite.mobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The cloud stand-in, stubs/NorthwindCloud, run as its own process; its output read line by line. */
final class CloudStandIn implements AutoCloseable {
  private final Process process;
  private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

  CloudStandIn() throws Exception {
    // Started from the compiled test classes with a keystore file and its password. Its stderr is
    // shown in the test output.
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
      "stubs.NorthwindCloud", "target/cloud.p12", "changeit").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = out.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
        // The process ended.
      }
    });
    // Daemon, so a read that stays blocked never keeps the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    // The first line must be "ready"; anything else, or no line within 20 s, fails the test.
    if (!"ready".equals(next())) throw new IllegalStateException("The cloud stand-in did not start");
  }

  String next() throws InterruptedException {
    // Gives null if no line arrives within 20 s.
    return lines.poll(20, TimeUnit.SECONDS);
  }

  @Override
  public void close() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
