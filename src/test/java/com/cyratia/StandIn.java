package com.cyratia;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A stand-in server of stubs/, run by python3 on 127.0.0.1, recording into a fresh folder. */
public final class StandIn implements AutoCloseable {

    public final File dir;
    public final int port;
    final Process process;

    public StandIn(String script) throws IOException {
        dir = Files.createTempDirectory("standin").toFile();
        process = new ProcessBuilder("python3", "stubs/" + script, dir.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("ready ")) throw new IOException(script + " did not start");
        port = Integer.parseInt(line.substring(6));
    }

    /** The record file name of the stand-in, "" while it does not exist. */
    public String read(String name) throws IOException {
        File file = new File(dir, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
