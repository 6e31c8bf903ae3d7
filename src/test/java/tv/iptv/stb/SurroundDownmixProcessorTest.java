/*
 * Tests SurroundDownmixProcessor as an ExoPlayer 2 AudioProcessor without a player, calling
 * configure, queueInput, getOutput and the end-of-stream methods by hand in that order. pcm builds
 * little-endian 16-bit input in a sliced buffer whose backing array starts lead bytes in, and
 * samples reads an output buffer back without moving its position.
 */
package tv.iptv.stb;

import static org.junit.Assert.*;

import com.google.android.exoplayer2.audio.AudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class SurroundDownmixProcessorTest {

    static ByteBuffer pcm(int lead, short... samples) {
        // Slicing after the lead bytes gives a buffer whose position is 0 but whose arrayOffset is
        // lead, so a processor reading the backing array must add that offset.
        ByteBuffer b = ByteBuffer.allocate(lead + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.position(lead);
        for (short s : samples) b.putShort(s);
        b.position(lead);
        return b.slice().order(ByteOrder.LITTLE_ENDIAN); // arrayOffset() == lead
    }

    static short[] samples(ByteBuffer b) {
        // Reads from a duplicate so the output's position and limit stay untouched. The integer
        // division ignores an odd trailing byte.
        ByteBuffer d = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        short[] out = new short[d.remaining() / 2];
        for (int i = 0; i < out.length; i++) out[i] = d.getShort();
        return out;
    }

    @Test
    public void downmixesFivePointOneToStereo() throws Exception {
        SurroundDownmixProcessor p = new SurroundDownmixProcessor();
        p.setDownmix(true);
        AudioProcessor ap = p;
        // Encoding 2 is 16-bit PCM. Six channels in with downmix on make the processor active,
        // with two channels out at the same rate.
        assertTrue(ap.configure(48000, 6, 2));
        assertTrue(ap.isActive());
        assertEquals(2, ap.getOutputChannelCount());
        assertEquals(48000, ap.getOutputSampleRateHz());
        // L R C LFE LS RS; the second frame clips both ways; the trailing 2 samples are a partial frame
        ap.queueInput(pcm(6, (short) 1000, (short) 2000, (short) 1000, (short) 0, (short) 100, (short) -300,
                (short) 30000, (short) -30000, (short) 30000, (short) 0, (short) 0, (short) -30000,
                (short) 5, (short) 5));
        // The expected values equal each front channel plus about 0.707 of the centre plus the
        // same-side surround: 1000 + 707 + 100 = 1807 and 2000 + 707 − 300 = 2407. The second
        // frame sums to 51213 and −38787, which are clamped to the 16-bit limits, and the two
        // trailing samples give no output.
        assertArrayEquals(new short[]{1807, 2407, 32767, -32768}, samples(ap.getOutput()));
        // Output is handed out once; a second read returns EMPTY_BUFFER.
        assertSame(AudioProcessor.EMPTY_BUFFER, ap.getOutput());
        assertFalse(ap.isEnded());
        // With nothing pending, queueEndOfStream ends the processor at once, and flush clears the
        // ended state.
        ap.queueEndOfStream();
        assertTrue(ap.isEnded());
        ap.flush();
        assertFalse(ap.isEnded());
    }

    @Test
    public void readsTheInputFromItsPosition() throws Exception {
        SurroundDownmixProcessor p = new SurroundDownmixProcessor();
        p.setDownmix(true);
        p.configure(48000, 6, 2);
        ByteBuffer in = pcm(0, (short) 9, (short) 9, (short) 1000, (short) 2000, (short) 1000, (short) 0, (short) 100, (short) -300);
        in.position(4); // the first 2 samples are already consumed
        p.queueInput(in);
        assertArrayEquals(new short[]{1807, 2407}, samples(p.getOutput()));
        // stereo passes through the gain filter (at unit gain for this level)
        p.setDownmix(false);
        p.setFilterEnabled(true);
        // The same instance is reconfigured, so the setters must be called before configure.
        p.configure(48000, 2, 2);
        in = pcm(0, (short) 9, (short) 9, (short) 28000, (short) -28000, (short) 28000, (short) -28000);
        in.position(4);
        p.queueInput(in);
        assertArrayEquals(new short[]{28000, -28000, 28000, -28000}, samples(p.getOutput()));
    }

    @Test
    public void stereoPassesUntouchedAndOnlyPcm16IsAccepted() throws Exception {
        SurroundDownmixProcessor p = new SurroundDownmixProcessor();
        p.setDownmix(true);
        assertFalse(p.configure(44100, 2, 2)); // nothing to do for stereo: ExoPlayer skips it
        p.setFilterEnabled(true);
        try {
            // Encoding 4 is float PCM. With the filter on, configure throws
            // UnhandledFormatException instead of returning false.
            p.configure(44100, 6, 4);
            fail("float PCM accepted");
        } catch (AudioProcessor.UnhandledFormatException expected) {
        }
        p.setFilterEnabled(false);
        p.setDownmix(false);
        // With both features off, even six channels give false, and isActive agrees.
        assertFalse(p.configure(48000, 6, 2));
        assertFalse(p.isActive());
        p.reset();
        // After reset the output channel count is back to -1, its unconfigured value.
        assertEquals(-1, p.getOutputChannelCount());
    }
}
