/*
 * Finds the video size and pixel aspect ratio of an H.264 stream carried in an MPEG transport
 * stream as it passes through the proxy. process() assembles 188-byte packets that begin at a sync
 * byte, scanPacket() looks in each for a sequence parameter set, and parseSps() reads that set
 * with the Bits reader. The first format found is posted through the handler and ends the scan, as
 * does reaching the byte limit.
 */
package app.iptv.proxy;

import android.os.Handler;

import com.google.android.exoplayer.MediaFormat;

import app.proxy.StreamInterceptor;

/**
 * Watches the transport stream a ProxyServer client relays until it finds the H.264 sequence
 * parameter set, and posts the video size and pixel aspect ratio it carries to the listener on
 * the given handler. One monitor serves one client; next() makes a fresh one.
 */
public class ProxyIdleMonitor extends StreamInterceptor {

    public interface Listener {
        void onVideoFormatChanged(MediaFormat format);
    }

    private static final int TS_PACKET = 188;
    /**
     * Pixel aspect ratios indexed by the H.264 aspect_ratio_idc value; only indices 1 to 16 are
     * looked up, and 255 is handled apart.
     */
    private static final int[][] ASPECT = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11},
            {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

    private final Handler handler;
    private final Listener listener;
    private final long scanLimit;
    /**
     * With packetFill, carries a packet that is split across two process() calls into the next
     * call.
     */
    private final byte[] packet = new byte[TS_PACKET];
    private int packetFill;
    private long scanned;

    /**
     * @param scanLimit bytes to scan before giving up; 0 scans until the format is found
     */
    public ProxyIdleMonitor(Handler handler, Listener listener, long scanLimit) {
        this.handler = handler;
        this.listener = listener;
        this.scanLimit = scanLimit;
    }

    @Override
    public StreamInterceptor next() {
        return new ProxyIdleMonitor(handler, listener, scanLimit);
    }

    @Override
    public int getChunkSize() {
        return TS_PACKET;
    }

    /**
     * Returns -1 once the format has been posted or the scan limit is reached, else 0.
     */
    @Override
    public int process(byte[] buf, int length) {
        for (int i = 0; i < length; i++) {
            if (packetFill == 0 && buf[i] != 0x47) continue; // resynchronise on the sync byte
            packet[packetFill++] = buf[i];
            if (packetFill < TS_PACKET) continue;
            // Resetting before the scan means the next byte must again be a sync byte, so junk
            // between packets is skipped.
            packetFill = 0;
            final MediaFormat format = scanPacket();
            if (format != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoFormatChanged(format);
                    }
                });
                return -1;
            }
        }
        scanned += length;
        // Example: with a limit of 1,000,000 and 188-byte calls, the 5,319th call brings scanned
        // to 999,972 and returns 0, and the 5,320th brings it to 1,000,160 and returns -1; a limit
        // of 0 never stops.
        return scanLimit > 0 && scanned >= scanLimit ? -1 : 0;
    }

    private MediaFormat scanPacket() {
        int start = 4;
        // Bit 0x20 of the fourth header byte marks an adaptation field; its length byte and that
        // many bytes are skipped, so a length of 7 starts the payload at index 12.
        if ((packet[3] & 0x20) != 0) start += 1 + (packet[4] & 0xff); // adaptation field
        if ((packet[3] & 0x10) == 0) return null; // no payload
        // Keeping i + 4 below 188 leaves a byte after the start code; only the first start code of
        // NAL type 7 in the packet is read, from this packet's bytes alone.
        for (int i = start; i + 4 < TS_PACKET; i++) {
            if (packet[i] == 0 && packet[i + 1] == 0 && packet[i + 2] == 1 && (packet[i + 3] & 0x1f) == 7) {
                try {
                    return parseSps(i + 4);
                } catch (RuntimeException e) {
                    return null; // cut off or malformed: wait for the next one
                }
            }
        }
        return null;
    }

    private MediaFormat parseSps(int offset) {
        // drop the emulation prevention bytes (00 00 03)
        byte[] rbsp = new byte[TS_PACKET];
        int n = 0, zeros = 0;
        for (int i = offset; i < TS_PACKET; i++) {
            // A 03 after two or more zeros is dropped and the count reset, so 00 00 03 01 yields
            // 00 00 01.
            if (zeros >= 2 && packet[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = packet[i] == 0 ? zeros + 1 : 0;
            rbsp[n++] = packet[i];
        }
        Bits b = new Bits(rbsp, n);
        int profile = b.read(8);
        b.read(16); // constraint flags, level
        b.ue(); // seq_parameter_set_id
        int chroma = 1;
        // These profiles carry chroma format, bit depths and scaling matrices first; the others
        // keep chroma 1.
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
                || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
                || profile == 134 || profile == 135) {
            chroma = b.ue();
            if (chroma == 3) b.read(1);
            b.ue();
            b.ue();
            b.read(1);
            if (b.read(1) == 1) { // scaling matrices
                // Eight lists, or twelve for chroma 3: the first six have 16 entries and the rest
                // 64, and a next scale of 0 ends a list early.
                for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                    if (b.read(1) == 0) continue;
                    int last = 8, next = 8;
                    for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                        // Adding 256 keeps the result in 0..255: last 8 with delta -10 gives 254.
                        next = (last + b.se() + 256) % 256;
                        if (next != 0) last = next;
                    }
                }
            }
        }
        b.ue(); // log2_max_frame_num_minus4
        int pocType = b.ue();
        if (pocType == 0) {
            b.ue();
        } else if (pocType == 1) {
            b.read(1);
            b.se();
            b.se();
            for (int i = b.ue(); i > 0; i--) b.se();
        }
        b.ue(); // max_num_ref_frames
        b.read(1);
        int widthMbs = b.ue() + 1;
        int heightUnits = b.ue() + 1;
        int frameMbsOnly = b.read(1);
        if (frameMbsOnly == 0) b.read(1);
        b.read(1);
        int width = widthMbs * 16;
        int height = (2 - frameMbsOnly) * heightUnits * 16;
        if (b.read(1) == 1) { // frame cropping
            int unitX = chroma == 0 || chroma == 3 ? 1 : 2;
            // Crop offsets count chroma units, 2 by 2 pixels for chroma 1, and rows double for
            // field coding. Example: 120 by 68 macroblocks give 1920 by 1088, and a bottom crop of
            // 4 with chroma 1 removes 8 rows, leaving 1080.
            int unitY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
            width -= (b.ue() + b.ue()) * unitX;
            height -= (b.ue() + b.ue()) * unitY;
        }
        float ratio = 1f;
        if (b.read(1) == 1 && b.read(1) == 1) { // VUI with aspect ratio info
            int idc = b.read(8);
            // 255 gives the ratio as two 16-bit numbers; a table index such as 14 gives 4/3, and 0
            // or 17 and above keep 1.
            if (idc == 255) {
                int w = b.read(16), h = b.read(16);
                if (w > 0 && h > 0) ratio = (float) w / h;
            } else if (idc > 0 && idc < ASPECT.length) {
                ratio = (float) ASPECT[idc][0] / ASPECT[idc][1];
            }
        }
        return MediaFormat.createVideoFormat(null, "video/avc", MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, -1,
                width, height, null, MediaFormat.NO_VALUE, ratio);
    }

    /** Big-endian bit reader with Exp-Golomb codes. */
    private static class Bits {
        private final byte[] data;
        private final int limit;
        private int pos;

        Bits(byte[] data, int length) {
            this.data = data;
            this.limit = length * 8;
        }

        int read(int count) {
            int v = 0;
            for (int i = 0; i < count; i++, pos++) {
                if (pos >= limit) throw new IndexOutOfBoundsException("SPS cut off");
                v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (read(1) == 0) zeros++;
            // Exp-Golomb: n zeros, a 1, then n bits; 00111 gives 4 - 1 + 3 = 6.
            return zeros == 0 ? 0 : (1 << zeros) - 1 + read(zeros);
        }

        int se() {
            int v = ue();
            // Maps 1, 2, 3, 4 to 1, -1, 2, -2.
            return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
        }
    }
}
