package app.dice.bluetooth;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceLogger;

/**
 * A wrapper class around an SPP input stream. Provides methods for reading a
 * packet sent by a dice.
 * 
 * 
 */
public class PacketReader extends BufferedInputStream {

	private static final String TAG = PacketReader.class.getSimpleName();

	/**
	 * Temporary cache of received bytes.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(buf.length);

	public PacketReader( InputStream in ) {
		super( in );
	}

	/**
	 * Waits to receive the next packet sent by a dice. Once received, this will
	 * generate the appropriate packet type.
	 * 
	 * @return The packet that was received.
	 * @throws IOException
	 */
	public Packet readPacket( Die die, Map<Byte, PacketHandler<?>> handlers ) throws IOException {
		final byte[] frame = readFrame();
		// The end of the stream gives no frame. A one-byte frame holds no payload after the type
		// byte and is treated as no packet.
		if ( frame == null || frame.length == 1 ) {
			return null;
		}

		// The first byte selects the handler. Unknown types fall back to the default handler.
		PacketHandler<?> handler = handlers.get( frame[0] );
		if ( handler == null ) {
			handler = DefaultPacketHandler.DEFAULT;
		}

		final Packet received = handler.parsePacket( die, frame );

		received.setData( frame );

		return received;
	}

	private byte[] drainBuffer() {
		byte[] frame = new byte[buffer.position()];
		((Buffer) buffer).position( 0 );
		buffer.get( frame, 0, frame.length );
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < frame.length; i++ ) {
			sb.append( String.format("%#x ", frame[i]));
		}
		DiceLogger.verbose( TAG, "Read packet: " + sb.toString() );
		((Buffer) buffer).rewind();
		return frame;
	}

	private void append( byte b ) throws IOException {
		// On overflow the partial frame is discarded by the rewind, so the next read starts a new
		// frame.
		if ( !buffer.hasRemaining() ) {
			((Buffer) buffer).rewind();
			throw new IOException( "Frame exceeds buffer capacity of "
					+ buffer.capacity() + " bytes" );
		}
		buffer.put( b );
	}

	private byte[] readFrame() throws IOException {
		while ( true ) {
			int c = read();
			switch ( c ) {
			case -1:
				// end of stream: the die has closed the link
				return null;
			case 192:
				// SLIP frame end
				if ( buffer.position() > 0 ) {
					// Back-to-back END bytes give empty frames, and these are skipped.
					return drainBuffer();
				}
				break;
			case 219:
				// SLIP escape: the next byte selects the escaped value
				switch ( read() ) {
				case 220:
					append( (byte)192 );
					break;
				case 221:
					append( (byte)219 );
					break;
				}
				break;
			default:
				append( (byte)c );
				break;
			}
		}
	}
}
