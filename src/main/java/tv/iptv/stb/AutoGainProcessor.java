package tv.iptv.stb;

/**
 * Adjusts the gain of a 16-bit PCM buffer once per call, with gain in fixed 16.16 (65536 = 1.0).
 */
public class AutoGainProcessor {

    //....................................................................................................

    int maxGain;
    int minGain;

    int gain;
    int holdThreshold;

    short numerator;
    short denominator;

    short peakLimit;

    short average;

    /**
     * Ring of the last 25 buffer peaks. It starts at zeros, so early calls see fewer real peaks.
     */
    short[] peakHistory = new short[25];
    short historyIndex;

    int stableCount;

    static protected int unitGain = (1 << 16); // Unit (1.0) Gain, fixed16.16

    //....................................................................................................

    public AutoGainProcessor(int maxMultLevel, int maxDivLevel, short propPeakLevel, short propDenom, short propNum, short propHold)
    {
        // Maximum gain (multiplier), convert to fixed16.16 format
        this.maxGain = toFixed16(maxMultLevel);
        // For example, maxDivLevel 4 gives 16384 (0.25). A maxDivLevel of 0 throws
        // ArithmeticException.
        this.minGain = unitGain / maxDivLevel;

        this.numerator = propNum;

        if (propHold > 0) {
            // propHold is in units of 1/10000, e.g. 500 gives 0.05, which becomes 3277.
            this.holdThreshold = toFixed(propHold / 10000.0, 16);
        } else {
            this.holdThreshold = 0;
        }

        this.denominator = propDenom;

        this.gain = unitGain;
        this.average = 0;
        this.historyIndex = 0;

        this.stableCount = 0;

        this.peakLimit = propPeakLevel;
    }

    //....................................................................................................

    protected static int toFixed(double value, int bits)
    {
        // Rounds half up, e.g. toFixed(0.90, 10) = 922 and toFixed(0.05, 16) = 3277.
        return (int) (value * (1 << bits) + 0.5);
    }

    //....................................................................................................

    protected static int truncateFixed(double value, int bits)
    {
        // Truncates, e.g. toFixed16(2) = 131072.
        return (int) (value * (1 << bits));
    }

    //....................................................................................................

    protected static int toFixed16(double value)
    {
        return truncateFixed(value, 16);
    }

    //....................................................................................................

    public short clampShort(int value)
    {
        if (value > 32767) {
            return 32767;
        }
        if (value < -32768) {
            return -32768;
        }
        return (short)value;
    }

    //....................................................................................................
    // Process a frame of audio samples.
    // First, analyse. Then, determine gain. Then, apply gain.
    //
    // buffer is the PCM 16 bit little-endian interleaved audio sample set

    public void process(int channelCount, byte[] buffer, int offset, int length) {

        //--------------------------------------------------

        int i, sample, result;
        short sdata;
        int accum = 0;

        short peak = 0;
        int limit = offset + length;

        // Analysis.
        // Find peaks.
        // Accumulate sum of absolute values.

        for (i = offset; (i + 2) <= limit; i+=2) {
            // The low byte is masked against sign extension; the high byte keeps its sign, so
            // sample is signed.
            sample = buffer[i] & 0xFF;
            sample |= (buffer[i + 1] << 8);
            // Little-endian 16-bit sample
            sdata = (short) sample;
            sdata = (short) Math.min(32767, Math.abs(sdata));
            accum += sdata;
            if (sdata > peak) {
                peak = sdata;
            }
        }

        // Counts samples over all channels. A length under 2 gives 0, and the division below then
        // throws.
        int numSamples = length / 2;

        // With the sample sum return a weighted average

        short average = (short) Math.min(32760, (accum / numSamples * this.numerator / this.denominator));

        // Save gain in case it's changed.
        int previousGain = this.gain;

        // The index wraps at 25, so each call overwrites the oldest peak.
        this.peakHistory[this.historyIndex++] = peak;
        if (this.historyIndex >= 25) {
            this.historyIndex = 0;
        }
        short largest = 0;
        for (i = 0; i < 25; i++) {
            if (largest < this.peakHistory[i]) {
                largest = this.peakHistory[i];
            }
        }

        // Only adjust gain while the recent peak history is non-zero.

        if (largest > 0)
        {
            // Smooth the averaged signal.
            // 1024=100%, 972=95%

            this.average = (short) (((972 * this.average) + (52 * average)) >> 10);

            // 0 means soft (peak under 800), 1 means loud, and 2 means the target is below the
            // current gain; 2 overrides 1.
            short utter = 0;
            if (peak >= 800) {
                // Ignore soft utterances
                utter = 1;
            }

            // Peak-determined gain

            int peakGain = (peakLimit << 16) / largest;
            // Target gain in 16.16, e.g. numerator 8000 over largest 16000 gives 32768 (0.5),
            // which is then raised to unit gain.
            result = (this.numerator << 16) / largest;

            // Never target less than unit gain
            if (result < unitGain) {
                result = unitGain;
            }

            // Limit the previous gain by the peak-determined gain.

            if (peakGain < previousGain) {
                // The ramp below then starts no higher than the level that would clip the largest
                // recent peak.
                previousGain = peakGain;
            }

            // While no gain change has been counted, start from 90% of the
            // target gain, but not below unit gain.

            if (stableCount == 0) {
                // stableCount only grows when holdThreshold > 0. With no hold, this reset to
                // 922/1024 of the target runs on every loud call.
                this.gain = (int) (((long) result * toFixed(0.90, 10)) >> 10);
                if (this.gain < unitGain) {
                    this.gain = unitGain;
                }
            }

            // The target gain is lower than the current gain.
            if (result < this.gain) {
                utter = 2;
            }

            // Gradual amplification and gain reducing considerations
            switch(utter) {
                case 1:
                    // Raises only when the target exceeds the gain by more than 1126/1024, about
                    // 10%.
                    if (result > (((long) this.gain * toFixed(1.10, 10)) >> 10)) {
                        // Raising gain
                        if (this.gain > toFixed(0.96, 16)) {
                            // Steps of 16384 for the first 20 counted changes, then 3277.
                            if (stableCount < 20) {
                                this.gain = this.gain + toFixed(0.25, 16); // UPTO 0.25
                            } else {
                                this.gain = this.gain + toFixed(0.05, 16); // UPTO 0.05
                            }
                        } else {
                            this.gain = unitGain; // Reset to unit gain
                        }
                    }
                    break;
                // An undershoot here is caught by the minimum clamp below.
                case 2: { this.gain = this.gain - toFixed(0.05, 16); }; break;
                case 3: {
                    if (this.gain > unitGain) {
                        this.gain = this.gain - toFixed(0.05, 16);
                    }
                    if (this.gain < unitGain) {
                        this.gain = unitGain;
                    }
                };
                break;	// Automatically force gain above 1.0
                default: break;
            }

            // If the peak would clip, reduce
            if (peakGain < (((long) this.gain * toFixed(0.95, 10)) >> 10)) {
                // When peakGain is under 973/1024 of the gain, the gain drops to 922/1024 of
                // peakGain.
                this.gain = (peakGain * toFixed(0.90, 10)) >> 10;
            }

            // Not below the minimum gain
            if (this.gain < this.minGain) {
                // The clamps run in this order: minimum, target, maximum. The maximum wins over
                // the minimum.
                this.gain = this.minGain;
            }

            // Not above the target gain
            if (result < this.gain) {
                this.gain = result;
            }

            // Not above the maximum gain
            if (this.gain > this.maxGain) {
                this.gain = this.maxGain;
            }

            // Limit gain changes to the hold threshold while counting changes
            if ((this.stableCount < 20) && (this.holdThreshold > 0) && (previousGain != this.gain))
            {
                // Counting stops at 20; after that the hold limit no longer applies.
                this.stableCount++;

                int hold = Math.abs(this.gain - previousGain);
                if (hold > this.holdThreshold) {
                    if (this.gain > previousGain) {
                        // For example, a hold of 3277 from 65536 caps a computed 90000 at 68813.
                        this.gain = previousGain + this.holdThreshold;
                    } else {
                        this.gain = previousGain - this.holdThreshold;
                    }
                }
            }

            // Clipping adjustment
            if (peakGain < this.gain) {
                // Runs last so no earlier step can leave a gain that clips the largest peak; it
                // may go below minGain.
                this.gain = peakGain;
            }

            // Now apply the determined gain to the samples

            if (this.gain != unitGain)
            {
                // Ramp from the previous gain to the new gain.

                int divisor = ((numSamples / channelCount) - 1);
                // divisor is frames minus one, e.g. 1024 stereo samples give 511. A single-frame
                // buffer or a channelCount of 0 throws here.
                int step = (this.gain - previousGain) / divisor;
                int startGain = previousGain;

                // Linear gain ramp, stepped once per frame of channelCount samples.

                for (i = offset; i < (limit - 1); i += 2)
                {
                    // Gain in fixed16.16 format

                    long fixedGain = startGain + (long) (step) * ((i - offset) / 2 / channelCount);

                    // Multiply gain by 16-bit sample audio value.
                    // Decimate back to 16-bit sample audio value.

                    sample = ((buffer[i]) & 255); sample |= ((buffer[i + 1]) << 8);

                    // Apply gain to sample, clamped to 16 bits.

                    sdata = (short) sample;
                    // Multiplied in long, then clamped, e.g. 20000 at gain 2.0 gives 40000, which
                    // becomes 32767.
                    sdata = clampShort((int) ((((int) sdata) * fixedGain) >> 16));
                    buffer[i] = (byte) (sdata & 255);
                    buffer[i + 1] = (byte) (sdata >> 8);
                }

            }
        }

    }

}
