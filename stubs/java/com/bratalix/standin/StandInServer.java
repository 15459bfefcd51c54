/*
 * Stand-in for the app's server, for tests and local runs (the real server can't be had). It
 * listens on loopback: one delimited SNSP.Request in and one delimited SNSP.Response out per TCP
 * connection (the app's framing, client/OioRpcChannel), HTTP for uploads, stored files and the
 * update (StandInHttp), and it publishes the "msg:<room id>" trigger the app's ChatService waits
 * for to the MQTT broker (mosquitto). State and answers: StandInState. Settings:
 * stubs/standin/settings.properties, each one overridable through the constructor.
 *
 * Tests: new StandInServer(0, 0) listens on free ports (getRpcPort, getHttpPort), close() stops it.
 * A person: stubs/start.sh, or java com.bratalix.standin.StandInServer [settings file].
 */
package com.bratalix.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.bratalix.mobile.snsp.protocol.SNSP;

public class StandInServer implements StandInState.Trigger {

	/** The settings file read unless the overrides name another one under the key "settings". */
	public static final String DEFAULT_SETTINGS = "stubs/standin/settings.properties";

	/** The values in use; the ports are the bound ones. */
	static class Settings {
		String host, mqttHost, mqttUser, mqttPassword, channelPrefix, cardRoomName;
		int rpcPort, httpPort, mqttPort;
	}

	private final Settings settings = new Settings();
	private final ServerSocket rpc;
	private final StandInHttp http;
	private final StandInState state;
	private final ExecutorService pool = Executors.newCachedThreadPool(DAEMON);
	private final ExecutorService mqttPool = Executors.newSingleThreadExecutor(DAEMON);
	private MqttClient mqtt;

	/** Listens on the ports of the settings file, or on free ones where 0 is given here. */
	public StandInServer(int rpcPort, int httpPort) throws IOException {
		this(ports(rpcPort, httpPort));
	}

	/**
	 * Reads the settings file (overrides key "settings", else DEFAULT_SETTINGS), lets the
	 * overrides replace any of its keys, loads the seed and the update description named there
	 * (relative to the settings file) and starts listening.
	 */
	public StandInServer(Properties overrides) throws IOException {
		File file = new File(overrides.getProperty("settings", DEFAULT_SETTINGS)).getAbsoluteFile();
		Properties p = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			p.load(in);
		} finally {
			in.close();
		}
		p.putAll(overrides);
		File dir = file.getParentFile();
		settings.host = p.getProperty("server.host");
		settings.mqttHost = p.getProperty("mqtt.host");
		settings.mqttPort = Integer.parseInt(p.getProperty("mqtt.port"));
		settings.mqttUser = p.getProperty("mqtt.username");
		settings.mqttPassword = p.getProperty("mqtt.password");
		settings.channelPrefix = p.getProperty("mqtt.channel.prefix");
		settings.cardRoomName = p.getProperty("card.room.name");

		state = new StandInState(settings, new File(dir, p.getProperty("seed")), this);
		rpc = new ServerSocket();
		rpc.bind(new InetSocketAddress(InetAddress.getByName(settings.host), Integer.parseInt(p.getProperty("rpc.port"))));
		settings.rpcPort = rpc.getLocalPort();
		http = new StandInHttp(state, settings, dir, new File(dir, p.getProperty("update")), pool);
		settings.httpPort = http.start(Integer.parseInt(p.getProperty("http.port")));

		Thread accept = DAEMON.newThread(new Runnable() {
			public void run() {
				serve();
			}
		});
		accept.start();
	}

	public String getHost() {
		return settings.host;
	}

	public int getRpcPort() {
		return settings.rpcPort;
	}

	public int getHttpPort() {
		return settings.httpPort;
	}

	/**
	 * Delivers a card-swipe record to a child account, as the school's card reader would: a
	 * messageType 3 message whose content is the JSON text (keys 时间, 姓名, 卡号, 身份, 班级, 附件),
	 * queued for the child and its relatives and announced over MQTT. Returns the message id.
	 */
	public long deliverCardRecord(int childMemoryId, String json) {
		try {
			return state.cardRecord(childMemoryId, json);
		} catch (StandInState.Fault e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** Replaces the update description (the properties text of stubs/standin/update.properties). */
	public void setUpdateDescription(String text) throws IOException {
		http.setDescription(text);
	}

	/** Answers one request in process, exactly as a request over the socket is answered. */
	public SNSP.Response call(SNSP.Request request) {
		SNSP.Response.Builder b = SNSP.Response.newBuilder().setStatus(SNSP.ResponseStatus.OK);
		try {
			Message reply = state.handle(request);
			if (reply != null) {
				b.setContent(reply.toByteString());
			}
		} catch (StandInState.Fault e) {
			b.setStatus(e.status).setContent(ByteString.copyFromUtf8(e.getMessage()));
		} catch (InvalidProtocolBufferException e) {
			b.setStatus(SNSP.ResponseStatus.EXCEPTION).setContent(ByteString.copyFromUtf8("bad request: " + e.getMessage()));
		}
		return b.build();
	}

	private void serve() {
		while (!rpc.isClosed()) {
			try {
				final Socket socket = rpc.accept();
				pool.execute(new Runnable() {
					public void run() {
						answer(socket);
					}
				});
			} catch (IOException e) {
				if (!rpc.isClosed()) {
					System.err.println("stand-in: accept failed: " + e);
				}
			}
		}
	}

	private void answer(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			SNSP.Request request = SNSP.Request.parseDelimitedFrom(socket.getInputStream());
			if (request != null) {
				call(request).writeDelimitedTo(socket.getOutputStream());
			}
		} catch (IOException e) {
			System.err.println("stand-in: request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Publishes the trigger retained (QoS 0), so an app that subscribes later still syncs once;
	 * the sync answers everything still queued for it. An unreachable broker only loses the
	 * trigger, not the queued messages.
	 */
	public void publish(final String channel, final String payload) {
		mqttPool.execute(new Runnable() {
			public void run() {
				try {
					if (mqtt == null || !mqtt.isConnected()) {
						if (mqtt != null) {
							mqtt.close();
						}
						mqtt = new MqttClient("tcp://" + settings.mqttHost + ":" + settings.mqttPort,
								"standin" + System.nanoTime() % 1000000000L, new MemoryPersistence());
						MqttConnectOptions options = new MqttConnectOptions();
						options.setCleanSession(true);
						options.setUserName(settings.mqttUser);
						options.setPassword(settings.mqttPassword.toCharArray());
						options.setConnectionTimeout(5);
						mqtt.connect(options);
					}
					mqtt.publish(channel, payload.getBytes("UTF-8"), 0, true);
				} catch (Exception e) {
					System.err.println("stand-in: MQTT publish on " + channel + " failed: " + e);
				}
			}
		});
	}

	/** Stops listening; triggers already asked for are still published (for up to 5 s). */
	public void close() {
		try {
			rpc.close();
		} catch (IOException e) {
		}
		http.stop();
		pool.shutdownNow();
		mqttPool.shutdown();
		try {
			mqttPool.awaitTermination(5, TimeUnit.SECONDS);
			if (mqtt != null && mqtt.isConnected()) {
				mqtt.disconnect();
			}
			if (mqtt != null) {
				mqtt.close();
			}
		} catch (Exception e) {
		}
	}

	private static Properties ports(int rpcPort, int httpPort) {
		Properties p = new Properties();
		p.setProperty("rpc.port", String.valueOf(rpcPort));
		p.setProperty("http.port", String.valueOf(httpPort));
		return p;
	}

	private static final ThreadFactory DAEMON = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}
	};

	/** Runs the stand-in until the process is stopped; the argument names a settings file. */
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		if (args.length > 0) {
			p.setProperty("settings", args[0]);
		}
		StandInServer server = new StandInServer(p);
		System.out.println("stand-in server: rpc " + server.getHost() + ":" + server.getRpcPort() + ", http "
				+ server.getHost() + ":" + server.getHttpPort() + ", mqtt " + server.settings.mqttHost + ":"
				+ server.settings.mqttPort);
		Thread.currentThread().join();
	}
}
