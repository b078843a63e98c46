package com.pritenix.stub;

import com.pritenix.comm.protocol.telegram.Telegram;
import com.pritenix.comm.telegram.frame.Frame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the alignment sensor and its RF module, a device that is not rebuilt here. It
 * answers the app on a pair of streams (a loopback socket or Robolectric's Bluetooth socket
 * pipes) from the values it is given: the shaft angle and the laser spot's offsets. It speaks the
 * plain telegrams through the app's own Telegram class, the RF module's handshake and the binary
 * frames of device types 16 and 17.
 */
public class SensorDevice {

	/** Shaft angle in degrees. */
	public volatile float angle = 0;
	/** Laser spot on the sensor, in mm. */
	public volatile float offsetX = 0;
	public volatile float offsetY = 0;
	/** Status bits; 0x10000 alone is a valid sample. */
	public volatile long status = 0x10000;
	/** Sensor to prism, in mm, reported with the result. */
	public volatile float distance = 200;
	/** Device type behind the RF module (1 plain, 2, 16, 17 or 18) and its firmware version. */
	public volatile int deviceType = 1;
	public volatile String version = "2.30";

	/** Streams of the connection served last. */
	private InputStream servedIn;
	private OutputStream servedOut;

	/** Points taken since the last measure start: angle, x, y. */
	private final List<float[]> points = new ArrayList<float[]>();

	/** Answers the requests read from in on out, on a thread of its own, until in ends. */
	public Thread serve(final InputStream in, final OutputStream out) {
		servedIn = in;
		servedOut = out;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int b;
					while ((b = in.read()) != -1) {
						if (b == 24) {
							answerPlain(readUntil(in, b, 10), out);
						} else if (b == 0x10) {
							answerFrame(readUntil(in, b, 0x14), out);
						} else if (b == 0) {
							answerModule(in, out);
						}
					}
				} catch (Exception e) {
					// the connection ended
				}
			}
		}, "SensorDevice");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Drops the connection served last, as a sensor switched off does. */
	public void hangUp() throws IOException {
		servedIn.close();
		servedOut.close();
	}

	/** Serves each connection to the given port of this machine. */
	public ServerSocket listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = server.accept();
						serve(socket.getInputStream(), socket.getOutputStream());
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "SensorDevice-listen");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	private static byte[] readUntil(InputStream in, int first, int last) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(first);
		int b;
		do {
			b = in.read();
			if (b == -1) {
				throw new IOException("closed");
			}
			bytes.write(b);
		} while (b != last);
		return bytes.toByteArray();
	}

	// plain telegrams: the reply repeats the request's command, as SensorTransport answers
	private void answerPlain(byte[] request, OutputStream out) throws Exception {
		request[0] = 25;
		Telegram telegram = new Telegram();
		if (!telegram.receive(new ByteArrayInputStream(request))) {
			return;
		}
		String command = telegram.getCommand();
		if (command.equals(Telegram.CMD_TYPE_2) || command.equals(Telegram.CMD_TYPE_4) || command.equals(Telegram.CMD_TYPE_5)) {
			if (command.equals(Telegram.CMD_TYPE_5)) {
				takePoint();
			}
			telegram.clearArguments();
			telegram.addArgument(String.format("%+05d", (int) (offsetX * 1000)));
			telegram.addArgument(String.format("%+05d", (int) (offsetY * 1000)));
			telegram.addArgument(String.format("%+05d", (int) (angle * 10)));
			addStatus(telegram);
		} else if (command.equals(Telegram.CMD_TYPE_3)) {
			telegram.clearArguments();
			synchronized (points) {
				points.clear();
			}
		} else if (command.equals(Telegram.CMD_TYPE_6)) {
			telegram.clearArguments();
			for (float value : ellipse()) {
				telegram.addArgument(Integer.toString(Math.round(value * 1000000)));
			}
			telegram.addArgument(Integer.toString(Math.round(distance * 1000)));
			telegram.addArgument(Integer.toString(pointCount()));
			addStatus(telegram);
		} else if (command.equals(Telegram.CMD_TYPE_7)) {
			telegram.clearArguments();
			telegram.addArgument(version);
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		telegram.send(reply);
		byte[] bytes = reply.toByteArray();
		bytes[0] = 25;
		out.write(bytes);
		out.flush();
	}

	private void addStatus(Telegram telegram) {
		telegram.addArgument(String.format("%04X", (status >> 16) & 0xFFFF));
		telegram.addArgument(String.format("%04X", status & 0xFFFF));
	}

	private void takePoint() {
		synchronized (points) {
			points.add(new float[] { angle, offsetX, offsetY });
		}
	}

	private int pointCount() {
		synchronized (points) {
			return points.size();
		}
	}

	/**
	 * Fits x and y of the points taken to c + a cos(angle) + b sin(angle) and gives the spot at 0,
	 * 180 and 90 degrees as three x, y pairs.
	 */
	private float[] ellipse() {
		double[] x;
		double[] y;
		synchronized (points) {
			x = fit(1);
			y = fit(2);
		}
		return new float[] {
				(float) (x[0] + x[1]), (float) (y[0] + y[1]),
				(float) (x[0] - x[1]), (float) (y[0] - y[1]),
				(float) (x[0] + x[2]), (float) (y[0] + y[2]) };
	}

	/** Least squares for one coordinate; too few or equal angles give the mean alone. */
	private double[] fit(int coordinate) {
		double[][] m = new double[3][4];
		for (float[] point : points) {
			double t = Math.toRadians(point[0]);
			double[] row = { 1, Math.cos(t), Math.sin(t) };
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					m[i][j] += row[i] * row[j];
				}
				m[i][3] += row[i] * point[coordinate];
			}
		}
		double det = det(m, -1);
		if (Math.abs(det) < 1e-9) {
			return new double[] { points.isEmpty() ? 0 : m[0][3] / m[0][0], 0, 0 };
		}
		return new double[] { det(m, 0) / det, det(m, 1) / det, det(m, 2) / det };
	}

	/** Determinant of the 3x3 system, with column replaced by the right-hand side (Cramer). */
	private static double det(double[][] m, int column) {
		double[][] a = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				a[i][j] = (j == column) ? m[i][3] : m[i][j];
			}
		}
		return a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
				- a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
				+ a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
	}

	// RF module: 0, 0, 0, length, 2, type code, text, '+', two checksum digits
	private void answerModule(InputStream in, OutputStream out) throws IOException {
		in.read();
		in.read();
		int length = in.read();
		in.read();
		in.read();
		byte[] text = new byte[length];
		for (int i = 0; i < length; i++) {
			text[i] = (byte) in.read();
		}
		for (int i = 0; i < 3; i++) {
			in.read();
		}
		String command = new String(text);
		boolean frames = deviceType >= 16;
		if (command.equals("VERS")) {
			moduleReply(out, "VERS " + version);
		} else if ((command.equals("OEM_SEN") && deviceType == 1) || (command.equals("ROT_MOD") && deviceType == 2)
				|| ((command.equals("PPLUS") || command.equals("PASS")) && frames)) {
			moduleReply(out, "ACK");
		} else if (command.equals("v") && deviceType == 2) {
			out.write("+ROTA".getBytes());
			out.flush();
		}
	}

	/** ";;;", the length as two bytes, 2, type code 'G', the text and three closing bytes. */
	private static void moduleReply(OutputStream out, String text) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(";;;".getBytes());
		reply.write(text.length() >> 8);
		reply.write(text.length() & 0xFF);
		reply.write(2);
		reply.write('G');
		reply.write(text.getBytes());
		reply.write("+00".getBytes());
		out.write(reply.toByteArray());
		out.flush();
	}

	// binary frames: each request is answered with the frame of the next type, or acknowledged
	private void answerFrame(byte[] bytes, OutputStream out) throws Exception {
		Frame request = new Frame();
		if (!request.receive(new ByteArrayInputStream(bytes))) {
			return;
		}
		Frame reply = new Frame();
		reply.source = (short) (deviceType == 17 ? 0x4825 : deviceType == 18 ? 0x4815 : 0x4800);
		reply.sequence = request.sequence;
		switch (request.type) {
			case 768:
				reply.type = 769;
				break;
			case 771:
				reply.type = 772;
				reply.payload = statusPayload();
				break;
			case 803:
				reply.type = 812;
				reply.payload = detailPayload();
				break;
			default:
				if (request.type == 801) {
					takePoint();
				}
				reply.type = 1;
				reply.payload = buffer(2).putShort(request.type).array();
				break;
		}
		reply.send(out);
		out.flush();
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Mask 1 and two sections, each a status, a version and the readings block. */
	private byte[] statusPayload() {
		ByteBuffer payload = buffer(8 + 2 * (8 + 28));
		payload.putInt(1).putShort((short) 2).putShort((short) 0);
		int frameStatus = (status & 0x90) != 0 ? 0 : 2;
		for (int section = 0; section < 2; section++) {
			payload.putInt(frameStatus).putInt(1);
			payload.putInt(Math.round(offsetX * 1000000)).putInt(Math.round(offsetY * 1000000)).putInt(0).putInt(0);
			payload.putShort((short) Math.round(angle * 100)).putShort((short) 0).putShort((short) 0).putShort((short) 0);
			payload.putInt(0);
		}
		return payload.array();
	}

	/** The ellipse as seven values and a flag. */
	private byte[] detailPayload() {
		ByteBuffer payload = buffer(29);
		for (float value : ellipse()) {
			payload.putInt(Math.round(value * 1000000));
		}
		payload.putInt(Math.round(distance * 1000000)).put((byte) 0);
		return payload.array();
	}
}
