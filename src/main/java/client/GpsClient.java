package client;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the log-upload server. send() opens a TCP connection to server:port and writes one line
 * "PUT <mode> <length> <account> <name> <password>" followed by the file's bytes; the server answers
 * one line ("OK ..." when it stored the file). Answers and errors go to onMessage.
 */
public class GpsClient {

	String account = "";
	String password = "";
	String server = "";
	String mode = "";
	int port;
	final int timeoutMs;

	/**
	 * The timeout factor scales the 10 s connect and read timeouts.
	 */
	public GpsClient (Context context, float timeoutFactor) {
		this.timeoutMs = (int) (timeoutFactor * 10000);
	}

	public void onMessage (String message) {
	}

	public void setAccount (String account) {
		this.account = account;
	}

	public void setPassword (String password) {
		this.password = password;
	}

	public void setServer (String server) {
		this.server = server;
	}

	public void setPort (int port) {
		this.port = port;
	}

	public void setMode (String mode) {
		this.mode = mode;
	}

	public void send (String name, byte[] data) {
		try (Socket socket = new Socket ()) {
			socket.connect (new InetSocketAddress (this.server, this.port), this.timeoutMs);
			socket.setSoTimeout (this.timeoutMs);
			OutputStream out = socket.getOutputStream ();
			String head = "PUT " + this.mode + " " + data.length + " " + this.account + " " + name + " " + this.password + "\n";
			out.write (head.getBytes ("UTF-8"));
			out.write (data);
			out.flush ();
			this.onMessage (name + ": " + new BufferedReader (new InputStreamReader (socket.getInputStream (), "UTF-8")).readLine ());
		} catch (IOException e) {
			this.onMessage (name + ": " + e);
		}
	}

}
