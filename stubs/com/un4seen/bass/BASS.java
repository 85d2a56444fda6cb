package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native BASS audio engine (com.un4seen.bass), a device library that is not
 * served. It opens net streams over HTTP (asking for ICY metadata), reads the ICY metadata
 * (icy-metaint) into the META tag, keeps each channel's state, position and length, and calls the
 * SYNC procs: META on a new title, STALL when the data runs short, DOWNLOAD and END when the stream
 * ends. It plays no sound: a playing channel's position runs with the clock through the downloaded
 * data, at the stream's bitrate (icy-br, else 128 kbps). Positions and lengths are bytes of
 * 44100 Hz 16-bit stereo output. Only the members the app calls are here.
 */
public class BASS {
	public static final int BASS_ACTIVE_STOPPED = 0;
	public static final int BASS_ACTIVE_PLAYING = 1;
	public static final int BASS_ACTIVE_PAUSED = 3;
	public static final int BASS_ERROR_ALREADY = 14;
	public static final int BASS_CONFIG_NET_BUFFER = 12;
	public static final int BASS_CONFIG_NET_PREBUF = 15;
	public static final int BASS_CONFIG_NET_AGENT = 16;
	public static final int BASS_CONFIG_NET_PLAYLIST = 21;
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_STREAM_AUTOFREE = 0x40000;
	public static final int BASS_STREAM_BLOCK = 0x100000;
	public static final int BASS_STREAM_STATUS = 0x800000;
	public static final int BASS_SYNC_END = 2;
	public static final int BASS_SYNC_META = 4;
	public static final int BASS_SYNC_STALL = 6;
	public static final int BASS_SYNC_DOWNLOAD = 7;
	public static final int BASS_SYNC_OGG_CHANGE = 12;
	public static final int BASS_TAG_OGG = 2;
	public static final int BASS_TAG_META = 5;

	private static final int STALLED = 2, ERROR_FILEOPEN = 2, ERROR_HANDLE = 5, ERROR_POSITION = 7, ERROR_INIT = 8,
			ERROR_ILLPARAM = 20, ERROR_NOPLAY = 24, ERROR_NOTAVAIL = 37, ERROR_TIMEOUT = 40, ERROR_FILEFORM = 41;
	private static final double OUT_BYTES_PER_SECOND = 44100 * 4;

	public interface SYNCPROC {
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public interface DOWNLOADPROC {
		void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
	}

	public static class BASS_CHANNELINFO {
		public int freq;
		public int chans;
		public int flags;
		public String filename;
	}

	private static class Sync {
		int id;
		int type;
		SYNCPROC proc;
		Object user;
	}

	/** One net stream; its thread downloads the data and reads the ICY metadata. */
	private static class Channel extends Thread {
		int handle;
		int flags;
		String url;
		HttpURLConnection conn;
		DOWNLOADPROC proc;
		Object user;
		int state = BASS_ACTIVE_STOPPED;
		// seconds: play position, downloaded, total (-1 unknown)
		double pos, avail, length = -1;
		double rate;
		long last;
		boolean done, freed;
		String meta;
		List<Sync> syncs = new ArrayList<>();

		@Override
		public void run() {
			byte[] buf = new byte[8192];
			try {
				DataInputStream in = new DataInputStream(conn.getInputStream());
				int metaint = conn.getHeaderFieldInt("icy-metaint", 0);
				int left = metaint;
				while (true) {
					int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, left) : buf.length);
					if (n < 0) {
						break;
					}
					if (proc != null) {
						proc.DOWNLOADPROC(ByteBuffer.wrap(buf, 0, n), n, user);
					}
					String title = null;
					left -= n;
					if (metaint > 0 && left == 0) {
						byte[] block = new byte[in.readUnsignedByte() * 16];
						in.readFully(block);
						title = new String(block, StandardCharsets.UTF_8).replace("\0", "").trim();
						left = metaint;
					}
					boolean changed;
					synchronized (BASS.class) {
						if (freed) {
							return;
						}
						avail += n / rate;
						changed = title != null && !title.isEmpty() && !title.equals(meta);
						if (changed) {
							meta = title;
						}
						BASS.class.notifyAll();
					}
					if (changed) {
						fire(this, BASS_SYNC_META, 0);
					}
				}
			} catch (IOException e) {
				// the connection dropped or was closed: the download ends here
			}
			synchronized (BASS.class) {
				if (freed) {
					return;
				}
				done = true;
				if (length < 0) {
					length = avail;
				}
				BASS.class.notifyAll();
			}
			if (proc != null) {
				proc.DOWNLOADPROC(null, 0, user);
			}
			fire(this, BASS_SYNC_DOWNLOAD, 0);
		}
	}

	private static final Map<Integer, Channel> channels = new HashMap<>();
	private static final Map<Integer, Object> config = new HashMap<>();
	private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> 0);
	private static int nextHandle = 1;
	private static boolean initialized;
	private static Thread clock;

	private static int fail(int code) {
		error.set(code);
		return 0;
	}

	private static synchronized Channel get(int handle) {
		Channel ch = channels.get(handle);
		error.set(ch == null ? ERROR_HANDLE : 0);
		return ch;
	}

	/** Seconds of data to hold before playing: NET_BUFFER ms x NET_PREBUF %. */
	private static double prebuffer() {
		Object buffer = config.get(BASS_CONFIG_NET_BUFFER);
		Object prebuf = config.get(BASS_CONFIG_NET_PREBUF);
		return (buffer != null ? (Integer) buffer : 5000) * (prebuf != null ? (Integer) prebuf : 75) / 100000.0;
	}

	private static void fire(Channel ch, int type, int data) {
		List<Sync> due = new ArrayList<>();
		synchronized (BASS.class) {
			for (Sync sync : ch.syncs) {
				if (sync.type == type) {
					due.add(sync);
				}
			}
		}
		for (Sync sync : due) {
			sync.proc.SYNCPROC(sync.id, ch.handle, data, sync.user);
		}
	}

	/** Runs every 50 ms: moves playing channels on, stalls them when data runs short, ends them. */
	private static void tick() {
		List<Object[]> events = new ArrayList<>();
		synchronized (BASS.class) {
			long now = System.nanoTime();
			for (Channel ch : channels.values()) {
				if (ch.state == BASS_ACTIVE_PLAYING) {
					ch.pos = Math.min(ch.avail, ch.pos + (now - ch.last) / 1e9);
					if (ch.pos >= ch.avail) {
						ch.state = ch.done ? BASS_ACTIVE_STOPPED : STALLED;
						events.add(new Object[] {ch, ch.done ? BASS_SYNC_END : BASS_SYNC_STALL});
					}
				} else if (ch.state == STALLED && (ch.done || ch.avail - ch.pos >= prebuffer())) {
					ch.state = BASS_ACTIVE_PLAYING;
					events.add(new Object[] {ch, -BASS_SYNC_STALL});
				}
				ch.last = now;
			}
		}
		for (Object[] event : events) {
			Channel ch = (Channel) event[0];
			int type = (Integer) event[1];
			fire(ch, Math.abs(type), type < 0 ? 1 : 0);
			if (type == BASS_SYNC_END && (ch.flags & BASS_STREAM_AUTOFREE) != 0) {
				BASS_StreamFree(ch.handle);
			}
		}
	}

	/**
	 * device, freq and flags are ignored and no output device is opened, so unlike BASS_Init this
	 * never fails for a missing device, only with BASS_ERROR_ALREADY.
	 */
	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		if (initialized) {
			return fail(BASS_ERROR_ALREADY) != 0;
		}
		initialized = true;
		error.set(0);
		if (clock == null) {
			clock = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
					tick();
				}
			}, "BASS clock");
			clock.setDaemon(true);
			clock.start();
		}
		return true;
	}

	public static boolean BASS_Free() {
		List<Integer> handles;
		synchronized (BASS.class) {
			handles = new ArrayList<>(channels.keySet());
			initialized = false;
		}
		for (int handle : handles) {
			BASS_StreamFree(handle);
		}
		return true;
	}

	public static int BASS_ErrorGetCode() {
		return error.get();
	}

	/**
	 * Any option and value is stored unchecked, where BASS rejects unknown options; NET_PLAYLIST
	 * is stored but never read, so playlist URLs are not followed as they are in BASS.
	 */
	public static synchronized boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return true;
	}

	public static synchronized boolean BASS_SetConfigPtr(int option, Object value) {
		config.put(option, value);
		return true;
	}

	/** No plugins exist for the stand-in. */
	public static int BASS_PluginLoad(String file, int flags) {
		return fail(ERROR_FILEOPEN);
	}

	/**
	 * Connects (request headers may follow the URL, each after "\r\n"), then waits for the
	 * prebuffer or the end of the download, as BASS does.
	 */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
		// offset is ignored, where BASS starts the download at that byte; and with
		// BASS_STREAM_STATUS, BASS first passes the HTTP headers to proc, which never happens
		// here.
		Object agent;
		synchronized (BASS.class) {
			if (!initialized) {
				return fail(ERROR_INIT);
			}
			agent = config.get(BASS_CONFIG_NET_AGENT);
		}
		Channel ch = new Channel();
		try {
			String[] lines = url.split("\r\n");
			HttpURLConnection conn = (HttpURLConnection) new URL(lines[0]).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Icy-MetaData", "1");
			if (agent != null) {
				conn.setRequestProperty("User-Agent", agent.toString());
			}
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					conn.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
				}
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return fail(ERROR_FILEOPEN);
			}
			ch.conn = conn;
			ch.url = lines[0];
			ch.rate = conn.getHeaderFieldInt("icy-br", 128) * 125.0;
			if (conn.getHeaderField("icy-metaint") == null && conn.getContentLengthLong() > 0) {
				ch.length = conn.getContentLengthLong() / ch.rate;
			}
		} catch (SocketTimeoutException e) {
			return fail(ERROR_TIMEOUT);
		} catch (IOException | RuntimeException e) {
			return fail(ERROR_FILEOPEN);
		}
		ch.flags = flags;
		ch.proc = proc;
		ch.user = user;
		synchronized (BASS.class) {
			ch.handle = nextHandle++;
			channels.put(ch.handle, ch);
			ch.start();
			while (!ch.done && !ch.freed && ch.avail < prebuffer()) {
				try {
					BASS.class.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		if (ch.freed || ch.done && ch.avail == 0) {
			BASS_StreamFree(ch.handle);
			return fail(ch.freed ? ERROR_FILEOPEN : ERROR_FILEFORM);
		}
		error.set(0);
		return ch.handle;
	}

	public static boolean BASS_StreamFree(int handle) {
		Channel ch;
		synchronized (BASS.class) {
			ch = channels.remove(handle);
			if (ch == null) {
				return fail(ERROR_HANDLE) != 0;
			}
			ch.freed = true;
			ch.state = BASS_ACTIVE_STOPPED;
			BASS.class.notifyAll();
		}
		ch.conn.disconnect();
		return true;
	}

	public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Channel ch = get(handle);
		if (ch == null) {
			return false;
		}
		// These are fixed values, where BASS reports the stream's own sample rate and channel
		// count.
		info.freq = 44100;
		info.chans = 2;
		info.flags = ch.flags;
		info.filename = ch.url;
		return true;
	}

	public static synchronized int BASS_ChannelIsActive(int handle) {
		Channel ch = get(handle);
		return ch == null ? BASS_ACTIVE_STOPPED : ch.state;
	}

	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel ch = get(handle);
		if (ch == null) {
			return false;
		}
		if (restart) {
			ch.pos = 0;
		}
		ch.state = ch.done || ch.avail > ch.pos ? BASS_ACTIVE_PLAYING : STALLED;
		ch.last = System.nanoTime();
		return true;
	}

	public static synchronized boolean BASS_ChannelPause(int handle) {
		Channel ch = get(handle);
		if (ch == null || ch.state == BASS_ACTIVE_STOPPED || ch.state == BASS_ACTIVE_PAUSED) {
			return ch != null && fail(ERROR_NOPLAY) != 0;
		}
		ch.state = BASS_ACTIVE_PAUSED;
		return true;
	}

	/** Stopping an AUTOFREE stream frees it, as BASS does. */
	public static boolean BASS_ChannelStop(int handle) {
		Channel ch = get(handle);
		if (ch == null) {
			return false;
		}
		if ((ch.flags & BASS_STREAM_AUTOFREE) != 0) {
			return BASS_StreamFree(handle);
		}
		synchronized (BASS.class) {
			ch.state = BASS_ACTIVE_STOPPED;
		}
		return true;
	}

	public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
		Channel ch = get(handle);
		// mode is ignored, so every mode yields bytes, where BASS returns other units for other
		// modes.
		return ch == null ? -1 : (long) (ch.pos * 44100) * 4;
	}

	public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
		Channel ch = get(handle);
		if (ch != null && ch.length < 0) {
			fail(ERROR_NOTAVAIL);
		}
		return ch == null || ch.length < 0 ? -1 : (long) (ch.length * 44100) * 4;
	}

	public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
		return get(handle) == null ? -1 : pos / OUT_BYTES_PER_SECOND;
	}

	public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
		return get(handle) == null ? -1 : (long) (pos * 44100) * 4;
	}

	/** Seeks within the downloaded data only; elsewhere fails with error 7 (position). */
	public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Channel ch = get(handle);
		if (ch == null) {
			return false;
		}
		double seconds = pos / OUT_BYTES_PER_SECOND;
		if (seconds < 0 || seconds > ch.avail) {
			return fail(ERROR_POSITION) != 0;
		}
		ch.pos = seconds;
		return true;
	}

	/** Mode 9 (buffering): the percentage of prebuffer still missing while stalled, else 0. */
	public static synchronized long BASS_StreamGetFilePosition(int handle, int mode) {
		Channel ch = get(handle);
		if (ch == null) {
			return -1;
		}
		// BASS also answers other modes, such as the current, downloaded and end file positions;
		// here they fail with error 20.
		if (mode != 9) {
			fail(ERROR_ILLPARAM);
			return -1;
		}
		if (ch.state != STALLED) {
			return 0;
		}
		return Math.max(0, 100 - (long) ((ch.avail - ch.pos) * 100 / prebuffer()));
	}

	/** Tag 5 (META) is the last ICY metadata, e.g. "StreamTitle='Artist - Title';". */
	public static synchronized Object BASS_ChannelGetTags(int handle, int tags) {
		Channel ch = get(handle);
		// BASS_TAG_OGG, which BASS answers with the stream's Ogg comments, always gives null here.
		if (ch != null && (tags != BASS_TAG_META || ch.meta == null)) {
			fail(ERROR_NOTAVAIL);
		}
		return ch != null && tags == BASS_TAG_META ? ch.meta : null;
	}

	public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		Channel ch = get(handle);
		if (ch == null) {
			return 0;
		}
		Sync sync = new Sync();
		sync.id = nextHandle++;
		// The mask drops flag bits such as BASS_SYNC_ONETIME, so a one-time sync keeps firing
		// here, unlike in BASS; param is ignored, and BASS_SYNC_OGG_CHANGE never fires.
		sync.type = type & 0xffffff;
		sync.proc = proc;
		sync.user = user;
		ch.syncs.add(sync);
		return sync.id;
	}
}
