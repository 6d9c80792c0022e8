package melvotra.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Allows task progress to be published to native JNI code, where it can be accessed while
 * running the native methods.
 */
public class JniTaskProgress implements AutoCloseable
{
	private final ByteBuffer d_buffer;
	private final IntBuffer d_pprog;
	private final CharBuffer d_pmsg;
	
	private final Timer d_progressTimer;

	//----------------------------------------------------------------------------------------------------
	
	public JniTaskProgress(TaskProgress progress)
	{
		// Layout: 4 ints (16 bytes) and then 1024 UTF-16 chars (2048 bytes), 2064 bytes in all, in
		// native byte order so native code can read the ints directly.
		int numChars = 1024;
		// Buffer array has currProg, maxProg, running, msgLen... then as many chars as needed for the msg.
		d_buffer = ByteBuffer.allocateDirect((Integer.SIZE/8)*4 + 2*numChars).
			order(ByteOrder.nativeOrder());

		// Position progress buffer
		ByteBuffer buffer = d_buffer.slice().order(ByteOrder.nativeOrder());
		// The int view is taken at offset 0 before the puts below; the puts then advance position
		// so the char view starts at byte 16.
		d_pprog = buffer.asIntBuffer();
		int[] currProg = progress.getProgress();
		// With no progress yet, current is -1 (indeterminate) and the maximum is 0.
		buffer.putInt(currProg != null ? currProg[0] : -1);
		buffer.putInt(currProg != null ? currProg[1] :  0);
		buffer.putInt(progress.isRunning() ? 1 : 0);
		buffer.putInt(0);  // -> msgLen;
	
		// Position message buffer
		d_pmsg = buffer.asCharBuffer();

		char[] msgChars = new char[numChars];
		
		// A non-daemon thread, so it keeps the JVM alive until close() or until progress stops
		// running. It polls every 16 ms.
		d_progressTimer = new Timer(false);
		d_progressTimer.schedule(new TimerTask() {
			@Override public void run() {
				boolean running = progress.isRunning();
				
				final int curr, max;
				final String msg;
				
				synchronized (d_buffer) {
					curr = d_pprog.get(0);
					max  = d_pprog.get(1);
					// Only the running flag flows from Java to native; progress and the message
					// flow from native to Java.
					d_pprog.put(2, running ? 1 : 0);
					int msgLen = d_pprog.get(3);
					// msgLen must be between 0 and 1024, or reading the message throws.
					d_pmsg.get(msgChars, 0, msgLen);
					d_pmsg.position(0);  // necessary, because get() advances position.
					msg = new String(msgChars, 0, msgLen);
				}
	
				progress.setMax(max);
				progress.setProgress(curr);
				progress.setMessage(msg);
				// Polling ends once the task stops running.
				if (!running) close();
			}
		}, 16, 16);
	}

	//----------------------------------------------------------------------------------------------------
	
	public ByteBuffer getBuffer() {
		return d_buffer;
	}
	
	//----------------------------------------------------------------------------------------------------
	
	@Override
	public void close() {
		synchronized (d_buffer) {
			// Clearing the running flag tells native code to stop.
			d_pprog.put(2, 0);
		}
		d_progressTimer.cancel();
	}
}
