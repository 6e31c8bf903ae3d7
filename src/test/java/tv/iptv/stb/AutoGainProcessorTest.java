package tv.iptv.stb;

import static org.junit.Assert.*;
import static tv.iptv.stb.SurroundDownmixProcessorTest.pcm;
import static tv.iptv.stb.SurroundDownmixProcessorTest.samples;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AutoGainProcessorTest {

    /** Feeds n stereo buffers of a square wave of the given level through the processor with AGC on; returns the last output. */
    static short[] run(SurroundDownmixProcessor p, int level, int n) {
        short[] wave = new short[2048];
        for (int i = 0; i < wave.length; i++) wave[i] = (short) ((i / 2) % 2 == 0 ? level : -level);
        short[] out = null;
        for (int i = 0; i < n; i++) {
            p.queueInput(pcm(0, wave));
            out = samples(p.getOutput());
        }
        return out;
    }

    static int peak(short[] s) {
        int m = 0;
        for (short v : s) m = Math.max(m, Math.abs(v));
        return m;
    }

    @Test
    public void quietInputRisesInHeldStepsUpToTheMaximumGain() throws Exception {
        SurroundDownmixProcessor p = new SurroundDownmixProcessor();
        p.setFilterEnabled(true);
        assertTrue(p.configure(48000, 2, 2));
        // the first buffer may change the gain by the hold threshold (5%) only
        assertTrue(peak(run(p, 1000, 1)) <= 1050);
        // the target (28000 / 1000 = 28x) is capped at the maximum gain of 10x
        short[] out = run(p, 1000, 400);
        assertEquals(10000, peak(out));
        assertEquals(10000, out[0]);
        assertEquals(-10000, out[2]);
    }

    @Test
    public void quietInputFarBelowTheTargetIsAmplified() throws Exception {
        SurroundDownmixProcessor p = new SurroundDownmixProcessor();
        // numerator 8000 over peaks of 200: a 40x target; no hold, so the gain goes to 922/1024 of it at once
        p.filter = new AutoGainProcessor(50, 1, (short) 32000, (short) 8000, (short) 8000, (short) 0);
        p.setFilterEnabled(true);
        p.configure(48000, 2, 2);
        assertEquals(7203, run(p, 200, 2)[0]); // 200 x 2360320 / 65536
    }

    @Test
    public void loudInputIsNeverPushedIntoClipping() throws Exception {
        SurroundDownmixProcessor p = new SurroundDownmixProcessor();
        p.setFilterEnabled(true);
        p.configure(48000, 2, 2);
        run(p, 1000, 400); // gain at its maximum
        // a sudden loud passage must come out no louder than the peak limit (32000)
        int loud = peak(run(p, 20000, 1));
        assertTrue("" + loud, loud <= 32000 && loud >= 20000);
        assertTrue(peak(run(p, 20000, 100)) <= 28000); // and settles at the 28000 target
    }
}
