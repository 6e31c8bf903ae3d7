package tv.iptv.stb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audio processor for 16-bit PCM that can reduce input with more than two
 * channels to stereo and can pass its output through an {@link AutoGainProcessor}.
 *
 * <p>For interleaved L R C LFE LS RS input the downmix applies:
 * <pre>
 *   L_out = L + 0.707×(C + LFE) + LS   (saturated to int16)
 *   R_out = R + 0.707×(C + LFE) + RS
 * </pre>
 * The output is interleaved 2-channel S16LE.
 */
public class SurroundDownmixProcessor implements com.google.android.exoplayer2.audio.AudioProcessor {

    /**
     * -1 marks the processor as unconfigured; configure() sets real values and reset() restores -1.
     */
    private int channelCount = -1;
    private int sampleRate   = -1;
    private boolean active   = false;
    private boolean inputEnded = false;

    /**
     * EMPTY_BUFFER means "nothing pending" here, and isEnded() tests for it by identity, so only that
     * exact instance may be assigned.
     */
    private ByteBuffer pendingOutput        = EMPTY_BUFFER;
    private ByteBuffer outputBuffer         = EMPTY_BUFFER;

    AutoGainProcessor filter = null;
    
    private boolean downmix = false;
    private boolean filterEnabled  = false;

    public SurroundDownmixProcessor() {
    	filter = new AutoGainProcessor(10, 1, (short)32000, (short)28000, (short)28000, (short)500);
    }
    
    // ---------------------------------------------------------------
    // Audio processor configuration
    // ---------------------------------------------------------------

    // Configures the input format; returns true when this processor is active
    @Override
    public boolean configure(int sampleRate, int channelCount, int encoding)
            throws UnhandledFormatException {
    	boolean b = false;
    	// && binds tighter than ||, so this is active with the gain filter on, or with downmix on
    	// and more than two channels. Otherwise it returns false and keeps the previous rate and
    	// channel count.
    	if( filterEnabled || downmix && channelCount > 2) {
	        // Only 16-bit PCM is accepted
	        if (encoding != 2)
	        	throw new UnhandledFormatException(sampleRate, channelCount, encoding);
	        this.sampleRate   = sampleRate;
	        this.channelCount = channelCount;
	        b = true;
    	}
        active = b;
        return b;
    }

    // ---------------------------------------------------------------
    // Core downmix
    // ---------------------------------------------------------------

    private short saturate(int v) {
        // For out-of-range v, v >> 31 is 0 or -1, so XOR with 32767 gives 32767 or -32768. For
        // example, 40000 becomes 32767 and -40000 becomes -32768.
        return (short) ((v > Short.MAX_VALUE || v < Short.MIN_VALUE) ? (v >> 31) ^ Short.MAX_VALUE : v);
    }

    /**
     * Downmix {@code in} (interleaved S16LE, {@code channels} ch)
     * into {@code out} (interleaved S16LE, 2 ch).
     */
    private int downmixFrames(byte[] in, int inOff, byte[] out, int outOff,
                               int channels, int byteCount) {
        // Bytes per interleaved frame, for example 6 channels give 12 bytes.
        final int frameSize = channels * 2;
        int outBytes = 0;
        // Centre/LFE mix coefficient 0.707 (× 4096 in integer arithmetic)
        final int CENTER = 2896;
        final int SHIFT  = 12;

        if (channels <= 0) {
            /* nothing to mix */
        } else {
            // Only whole frames are mixed, and the bytes of a trailing partial frame produce no
            // output.
            for (int off = 0; off + frameSize <= byteCount; off += frameSize) {
                // Read input channels (all up to 6)
                short L   = (short) ((in[inOff + off    ] & 0xFF) | (in[inOff + off + 1] << 8));
                // Channels absent from the input read as 0, so fewer than six channels still mix.
                short R   = channels >= 2 ? (short) ((in[inOff + off + 2] & 0xFF) | (in[inOff + off + 3] << 8)) : 0;
                short C   = channels >= 3 ? (short) ((in[inOff + off + 4] & 0xFF) | (in[inOff + off + 5] << 8)) : 0;
                short LFE = channels >= 4 ? (short) ((in[inOff + off + 6] & 0xFF) | (in[inOff + off + 7] << 8)) : 0;
                short LS  = channels >= 5 ? (short) ((in[inOff + off + 8] & 0xFF) | (in[inOff + off + 9] << 8)) : 0;
                short RS  = channels >= 6 ? (short) ((in[inOff + off + 10] & 0xFF) | (in[inOff + off + 11] << 8)) : 0;

                // Fixed point with 12 fractional bits: C = 1000 gives 1000 × 2896 >> 12 = 707.
                int center = C * CENTER + LFE * CENTER;
                // L and LS are shifted up to the same scale as center before the sum is shifted
                // back, then clamped rather than wrapped.
                short outL = saturate(((L << SHIFT) + center + (LS << SHIFT)) >> SHIFT);
                short outR = saturate(((R << SHIFT) + center + (RS << SHIFT)) >> SHIFT);

                // Write 2-channel S16LE
                out[outOff + outBytes    ] = (byte) (outL & 0xFF);
                out[outOff + outBytes + 1] = (byte) (outL >> 8);
                out[outOff + outBytes + 2] = (byte) (outR & 0xFF);
                out[outOff + outBytes + 3] = (byte) (outR >> 8);
                outBytes += 4;
            }
            return outBytes;
        }
        // With no channels, nothing is written and byteCount is returned unchanged.
        return byteCount;
        
    }

    // ---------------------------------------------------------------
    // Audio processor interface
    // ---------------------------------------------------------------

    // Whether the processor is active
    @Override
    public boolean isActive() {
        return active;
    }

    // Output channel count
    @Override
    public int getOutputChannelCount() {
    	// This must agree with the branch in queueInput(): only downmix with more than two channels changes
    	// the count.
    	if( !downmix || channelCount<=2 )
    		return channelCount;
    	return 2; // Stereo
    }

    // Output encoding (16-bit PCM)
    @Override
    public int getOutputEncoding() {
        return 2;
    }

    // Output sample rate
    @Override
    public int getOutputSampleRateHz() {
        return sampleRate;
    }

    // Processes the queued input into the pending output
    @Override
    public void queueInput(ByteBuffer inputBuffer) {
    	int bytesRemaining = inputBuffer.limit() - inputBuffer.position();
    	
        // Size comes from whole input frames, for example 1200 bytes of 6-channel input give 100
        // frames, so 400 stereo bytes.
        int outputBytes = getOutputChannelCount() * 2 * (bytesRemaining / (channelCount * 2));
        if( outputBytes <= 0 )
            return;
        
        // The buffer only grows and is reused. The buffer handed out by getOutput() is this same
        // object and is rewritten by the next queueInput().
        if( outputBuffer.capacity() < outputBytes ) {
            outputBuffer = ByteBuffer.allocate(outputBytes).order(ByteOrder.LITTLE_ENDIAN);
        } else {
        	outputBuffer.clear();
        }
        outputBuffer.limit(outputBytes);
        outputBuffer.position(0);

        bytesRemaining = inputBuffer.limit() - inputBuffer.position();
        // Input without a backing array is copied into a heap buffer so the array() calls below
        // work, and the original is marked fully read.
        if( !inputBuffer.hasArray() ) {
        	ByteBuffer ib = ByteBuffer.allocate(bytesRemaining);
        	inputBuffer.get( ib.array(), ib.arrayOffset(), bytesRemaining );
        	inputBuffer.position( inputBuffer.limit() );
        	ib.position(0);
        	inputBuffer = ib;
        }

        if( !downmix || channelCount<=2 ) {
            // Pass-through copies exactly outputBytes, which is whole frames only. Position is
            // reset so the consumer reads from the start.
            outputBuffer.put( inputBuffer.array(), inputBuffer.arrayOffset() + inputBuffer.position(), outputBytes );
            outputBuffer.position(0);
        } else {
            // This writes through the array, so outputBuffer keeps position 0 and limit
            // outputBytes.
            downmixFrames( inputBuffer.array(), inputBuffer.arrayOffset() + inputBuffer.position(),
            			   outputBuffer.array(), outputBuffer.arrayOffset(), 
            			   channelCount, inputBuffer.limit() - inputBuffer.position() );
        }

        // Gain runs after downmix, on the output channel count.
        if( filterEnabled )
    		filter.process( getOutputChannelCount(), outputBuffer.array(), outputBuffer.arrayOffset(), outputBytes );

    	// The input is always marked consumed, including any trailing partial frame.
    	inputBuffer.position( inputBuffer.limit() );

        pendingOutput = outputBuffer;
    }

    // Marks the end of the input stream
    @Override
    public void queueEndOfStream() {
        inputEnded = true;
    }

    // Returns the pending output and clears it
    @Override
    public ByteBuffer getOutput() {
        ByteBuffer out = pendingOutput;
        pendingOutput = EMPTY_BUFFER;
        return out;
    }

    // Whether all output has been consumed after the end of the stream
    @Override
    public boolean isEnded() {
        // This is true only after end of input has been signalled and getOutput() has drained the last
        // output.
        return inputEnded && pendingOutput == EMPTY_BUFFER;
    }

    @Override
    public void flush() {
        // Configuration and outputBuffer are kept, only pending output and the end flag are
        // cleared.
        pendingOutput = EMPTY_BUFFER;
        inputEnded = false;
    }

    // Resets the processor to its unconfigured state
    @Override
    public void reset() {
        flush();
        outputBuffer = EMPTY_BUFFER;
        channelCount = -1;
        sampleRate   = -1;
        active       = false;
    }

    /**
     * Activity is decided in configure() from these flags, but getOutputChannelCount() and
     * queueInput() read downmix directly, so a change affects them at once.
     */
    public void setFilterEnabled( boolean filterEnabled ) {
		this.filterEnabled = filterEnabled;
	}
	
    public void setDownmix( boolean downmix ) {
		this.downmix = downmix;
	}
}
