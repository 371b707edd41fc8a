/*
 * Parses a packed resource of glyph sizes, character part lists, animation frames, palettes and
 * encoded pixels from a byte array. It then draws glyphs as MIDP Images built on demand. Drawing
 * runs from a character (drawGlyph) through its parts (drawGlyphPart) to a glyph image
 * (drawGlyphImage). That image is decoded through the current palette into a static buffer shared
 * by all instances, then cached either for every glyph up front or in a ring of recently used
 * slots. Animation methods pick a character per frame from five-byte frame records and advance
 * per-slot frame and tick counters on each draw. Text methods map byte values to character
 * indices, measure into the static textWidth and textHeight, and share the static lineEnds,
 * rangeStart and rangeEnd with the line-wrapping code, so measuring, layout and wrapped drawing
 * work on one set of shared state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    /**
     * Number of glyph images; every per-glyph array has this length, and it is the row stride of
     * imageCache.
     */
    int glyphCount;
    /**
     * Glyph width in pixels, always read masked with 255, so its range is 0..255 whichever byte
     * width it was stored in.
     */
    short[] glyphAdvances;
    /**
     * Glyph height in pixels, read masked with 255; the height of glyph 0 serves as the text line
     * height.
     */
    short[] glyphHeights;
    /**
     * Number of part records per character, read unsigned; drawGlyph draws that many parts.
     */
    byte[] charSubCounts;
    /**
     * Index of each character's first part record; part n of character c is record
     * charSubStarts[c] + n.
     */
    short[] charSubStarts;
    /**
     * Four bytes per character; getBoundsX and getBoundsY read bytes 2 and 3. It is not loaded
     * when flag bit 4096 is set.
     */
    byte[] subBoxData;
    /**
     * Four further bytes per character, loaded only when flag bit 8192 is set.
     */
    byte[] subExtraData;
    /**
     * Part records as read by readMetric: field 0 glyph index, 1 x offset, 2 y offset, 3 flags.
     * The text methods index it directly with a stride of four and use record 0's x and y offsets
     * as spacing and vertical correction.
     */
    byte[] glyphMetrics;
    /**
     * Frame count per animation sequence, read unsigned.
     */
    byte[] animFrameCounts;
    /**
     * Index of each sequence's first five-byte record in animFrameData.
     */
    short[] animFrameStarts;
    /**
     * Five bytes per frame: character index, duration in ticks, signed x offset, signed y offset
     * and flip bits in the low four bits of byte 4.
     */
    byte[] animFrameData;
    /**
     * Sixteen palette slots of ARGB ints; slots from paletteCount upward stay null, and
     * decodeGlyph returns null for them.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Selects both the palette used to decode and the imageCache row a glyph image is stored in
     * and looked up from.
     */
    private int currentPalette;
    /**
     * Set when any palette entry is not fully opaque; ring-cached images pass it to createRGBImage
     * instead of scanning pixels.
     */
    boolean hasTransparency;
    /**
     * Chooses the pixel decoder in decodeGlyph; a value matching no branch there decodes nothing.
     */
    short pixelFormat;
    /**
     * Used only by format 25840: the low bits masked by indexMask pick the palette entry and the
     * value shifted right by indexShift is the extra repeat count.
     */
    int indexMask;
    int indexShift;
    /**
     * Pixel streams of all glyphs concatenated; glyph i starts at glyphDataOffsets[i]. Both are
     * dropped by clearPixelData.
     */
    byte[] pixelData;
    int[] glyphDataOffsets;
    /**
     * One code byte per glyph, read from the glyph header.
     */
    byte[] glyphCodes;
    /**
     * Images indexed by palette * glyphCount + glyph; a null entry means not built or evicted.
     */
    Image[] imageCache;
    /**
     * Decode buffer shared by every instance; decodeGlyph hands this array back, so each decode
     * overwrites the previous result. The largest glyph, 255 by 255 or 65025 pixels, fits in
     * 65536.
     */
    static int[] pixelBuffer;
    /**
     * Ten independent animation slots; slot n uses entry n of these four arrays.
     */
    int[] sequenceIndices = new int[10];
    int[] sequenceFrames = new int[10];
    int[] sequenceTicks = new int[10];
    boolean[] sequenceLoops = new boolean[10];
    /**
     * Ring of imageCache keys stored plus one, so 0 marks an empty slot and key 0 can still be
     * recorded.
     */
    int[] imageCacheSlots;
    /**
     * Next ring slot to reuse; it wraps at cacheSize.
     */
    int cacheCursor;
    int cacheSize;
    /**
     * Flag bit 1024; selects six-byte part records with 16-bit offsets.
     */
    boolean hasExtendedMetrics;
    /**
     * Outputs of measureText and measureNumber, shared by all instances and read by the anchor
     * code right after measuring.
     */
    static int textWidth;
    static int textHeight;
    /**
     * Read by the character mapping of drawText, drawTextWrapped and layoutLines: when set, bytes
     * from 97 upward keep their value as character index instead of moving to 33 upward.
     */
    public boolean upperCaseOnly;
    /**
     * Extra pixels between lines; a line step is lineGap plus the height of glyph 0.
     */
    public int lineGap = 1;
    /**
     * Pixels added after every character and space when measuring, laying out and drawing.
     */
    public int charSpacing = 0;
    /**
     * Slice of the string the text methods process; -1 means the whole string.
     * drawWrappedTextAligned sets them per line and resets both to -1.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Palette in force at the start of a line, kept across the per-line calls of wrapped drawing.
     */
    private int savedPalette = 0;
    /**
     * While true, measureText maps characters as drawTextWrapped draws them.
     */
    private boolean wrappedMapping;
    /**
     * Index of the character that ends each line, a space or '|', with the string length for the
     * last line; at most 200 lines fit, and more end layout by an exception caught in layoutLines.
     */
    static int[] lineEnds = new int[200];
    static int lineCount;
    /**
     * While false, drawWrappedTextAligned reruns layoutLines on every call.
     */
    static boolean linesComputed = false;

    Sprite() {
    }

    /**
     * Multi-byte values are little-endian, assembled byte by byte from offset onward, and pos
     * advances past each field in file order.
     */
    Sprite(byte[] font_data, int offset) {
        int pos = offset;
        // Any exception, such as reading past the end of font_data, ends parsing silently and
        // leaves the remaining fields at their defaults.
        try {
            // two header bytes are skipped
            pos++;
            pos++;
            // Flag bits read here: 1024 selects extended part records, 16 selects 16-bit glyph
            // sizes, 4096 omits the box data and 8192 adds the extra data.
            int flags = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8) + ((font_data[pos++] & 255) << 16) + ((font_data[pos++] & 255) << 24);
            this.hasExtendedMetrics = (flags & 1024) != 0;
            this.glyphCount = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
            if (this.glyphCount > 0) {
                this.glyphCodes = new byte[this.glyphCount];
                this.glyphAdvances = new short[this.glyphCount];
                this.glyphHeights = new short[this.glyphCount];
                for (int i = 0; i < this.glyphCount; i++) {
                    this.glyphCodes[i] = (byte) (font_data[pos++] & 255);
                    // With bit 16 each size takes two bytes, otherwise one signed byte; a byte
                    // such as 200 becomes a negative short but reads back as 200 through the & 255
                    // mask.
                    if ((flags & 16) != 0) {
                        this.glyphAdvances[i] = (short) ((font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8));
                        this.glyphHeights[i] = (short) ((font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8));
                    } else {
                        this.glyphAdvances[i] = (short) font_data[pos++];
                        this.glyphHeights[i] = (short) font_data[pos++];
                    }
                }
            }
            int glyph_metric_count = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
            if (glyph_metric_count > 0) {
                // Records take six bytes each when extended, otherwise four: 10 records need 60 or
                // 40 bytes.
                this.glyphMetrics = new byte[this.hasExtendedMetrics ? glyph_metric_count * 6 : glyph_metric_count << 2];
                System.arraycopy(font_data, pos, this.glyphMetrics, 0, this.glyphMetrics.length);
                pos += this.glyphMetrics.length;
            }
            int char_count = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
            if (char_count > 0) {
                this.charSubCounts = new byte[char_count];
                this.charSubStarts = new short[char_count];
                for (int i2 = 0; i2 < char_count; i2++) {
                    this.charSubCounts[i2] = font_data[pos++];
                    // The second byte of each four-byte character entry carries nothing that is
                    // kept.
                    pos++;
                    this.charSubStarts[i2] = (short) ((font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8));
                }
                if ((flags & 4096) != 4096) {
                    int len = char_count << 2;
                    this.subBoxData = new byte[len];
                    for (int i3 = 0; i3 < len; i3++) {
                        this.subBoxData[i3] = font_data[pos++];
                    }
                }
                if ((flags & 8192) == 8192) {
                    int len2 = char_count << 2;
                    this.subExtraData = new byte[len2];
                    for (int i4 = 0; i4 < len2; i4++) {
                        this.subExtraData[i4] = font_data[pos++];
                    }
                }
            }
            // The count is in frames, and each frame record is five bytes long.
            int frame_data_size = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
            if (frame_data_size > 0) {
                this.animFrameData = new byte[frame_data_size * 5];
                System.arraycopy(font_data, pos, this.animFrameData, 0, this.animFrameData.length);
                pos += this.animFrameData.length;
            }
            int anim_seq_count = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
            if (anim_seq_count > 0) {
                this.animFrameCounts = new byte[anim_seq_count];
                this.animFrameStarts = new short[anim_seq_count];
                for (int n = 0; n < anim_seq_count; n++) {
                    this.animFrameCounts[n] = font_data[pos++];
                    // As with character entries, the second byte of each sequence entry is
                    // skipped.
                    pos++;
                    this.animFrameStarts[n] = (short) ((font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8));
                }
            }
            // A resource without glyphs has no palette or pixel section, so parsing stops here
            // with palettes and pixelData left null.
            if (this.glyphCount <= 0) {
                return;
            }
            short palette_format = (short) ((font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8));
            // bpp is the number of entries per palette, and a stored 0 means 256.
            this.paletteCount = font_data[pos++] & 255;
            int bpp = font_data[pos++] & 255;
            if (bpp == 0) {
                bpp = 256;
            }
            // Sixteen slots are allocated, matching the 16 bits tested in initAnimation; a
            // paletteCount above 16 throws here and ends parsing.
            this.palettes = new int[16][];
            for (int p12 = 0; p12 < this.paletteCount; p12++) {
                this.palettes[p12] = new int[bpp];
                if (palette_format == -30584) {
                    // 32-bit ARGB entries
                    for (int i5 = 0; i5 < bpp; i5++) {
                        int argb = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8) + ((font_data[pos++] & 255) << 16) + ((font_data[pos++] & 255) << 24);
                        // An alpha byte other than 0xFF marks the sprite as having transparency.
                        if ((argb & -16777216) != -16777216) {
                            this.hasTransparency = true;
                        }
                        this.palettes[p12][i5] = argb;
                    }
                } else if (palette_format == 17476) {
                    // 16-bit ARGB4444 entries
                    for (int i6 = 0; i6 < bpp; i6++) {
                        int cc = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
                        if ((cc & 61440) != 61440) {
                            this.hasTransparency = true;
                        }
                        // Each 4-bit channel is copied into both nibbles of its 8-bit channel:
                        // 0xF84C becomes 0xFF8844CC.
                        this.palettes[p12][i6] = ((cc & 61440) << 16) | ((cc & 61440) << 12) | ((cc & 3840) << 12) | ((cc & 3840) << 8) | ((cc & 240) << 8) | ((cc & 240) << 4) | ((cc & 15) << 4) | (cc & 15);
                    }
                } else if (palette_format == 21781) {
                    // 16-bit ARGB1555 entries
                    for (int i7 = 0; i7 < bpp; i7++) {
                        int tc = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
                        int cc2 = -16777216;
                        // With the top bit clear the entry is fully transparent. The five colour
                        // bits go to the top of each channel: 0x7FFF becomes 0x00F8F8F8.
                        if ((tc & 32768) != 32768) {
                            this.hasTransparency = true;
                            cc2 = 0;
                        }
                        this.palettes[p12][i7] = (((tc & 31744) << 9) | ((tc & 992) << 6) | ((tc & 31) << 3)) + cc2;
                    }
                } else if (palette_format == 25861) {
                    // 16-bit RGB565 entries, magenta is transparent
                    for (int i8 = 0; i8 < bpp; i8++) {
                        int tc2 = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
                        int cc3 = -16777216;
                        if (tc2 == 63519) {
                            this.hasTransparency = true;
                            cc3 = 0;
                        }
                        // The colour bits stay below bit 24, so adding the alpha works like an OR:
                        // 0xFFFF becomes 0xFFF8FCF8.
                        this.palettes[p12][i8] = (((tc2 & 63488) << 8) | ((tc2 & 2016) << 5) | ((tc2 & 31) << 3)) + cc3;
                    }
                }
            }
            this.pixelFormat = (short) ((font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8));
            if (this.pixelFormat == 25840) {
                // run-length format: low bits index the palette, high bits hold the run length
                int testimgpad = bpp - 1;
                this.indexMask = 1;
                this.indexShift = 1;
                while (testimgpad != 0) {
                    testimgpad >>= 1;
                    this.indexMask <<= 1;
                    this.indexShift++;
                }
                this.indexMask--;
            }
            if (this.glyphCount > 0) {
                this.glyphDataOffsets = new int[this.glyphCount];
                int total_pixel_size = 0;
                // A first pass walks the size-prefixed blocks to find each glyph's offset and the
                // total size, so pixelData is allocated once; the second pass copies the same
                // blocks.
                int tempOff = pos;
                for (int glyph = 0; glyph < this.glyphCount; glyph++) {
                    int size = (font_data[tempOff++] & 255) + ((font_data[tempOff++] & 255) << 8);
                    this.glyphDataOffsets[glyph] = total_pixel_size;
                    tempOff += size;
                    total_pixel_size += size;
                }
                this.pixelData = new byte[total_pixel_size];
                for (int j = 0; j < this.glyphCount; j++) {
                    int size2 = (font_data[pos++] & 255) + ((font_data[pos++] & 255) << 8);
                    System.arraycopy(font_data, pos, this.pixelData, this.glyphDataOffsets[j], size2);
                    pos += size2;
                }
            }
        } catch (Exception err) {
        }
    }

    // Extended metrics use six bytes per part with 16-bit offsets, otherwise four signed bytes.
    private int readMetric(int part_index, int field) {
        // In the extended layout fields 1 and 2 combine a low byte with a signed high byte: bytes
        // 0xF6, 0xFF give -10.
        if (this.hasExtendedMetrics) {
            int off = part_index * 6;
            switch (field) {
                case 0:
                    return this.glyphMetrics[off] & 255;
                case 1:
                    return (this.glyphMetrics[off + 1] & 255) + (this.glyphMetrics[off + 2] << 8);
                case 2:
                    return (this.glyphMetrics[off + 3] & 255) + (this.glyphMetrics[off + 4] << 8);
                case 3:
                    return this.glyphMetrics[off + 5] & 255;
                default:
                    return 0;
            }
        }
        // The four-byte layout reads the index unsigned and returns the other fields
        // sign-extended, so a flags byte above 127 comes back negative.
        if (field == 0) {
            return this.glyphMetrics[part_index << 2] & 255;
        }
        return this.glyphMetrics[(part_index << 2) + field];
    }

    /**
     * Afterwards decodeGlyph returns null, so only images already in imageCache can still be
     * drawn.
     */
    private void clearPixelData() {
        this.pixelData = null;
        this.glyphDataOffsets = null;
    }

    /**
     * Releases the shared decode buffer; decodeGlyph and cacheGlyphs allocate a new one when next
     * needed.
     */
    static void clearPixelBuffer() {
        pixelBuffer = null;
    }

    /**
     * Builds images for glyphs first_glyph..last_glyph under palette_index; last_glyph -1 means
     * through the final glyph. With palette_copy at 0 or above, it copies that palette's Image
     * references into this row instead of decoding. Row layout example: with 40 glyphs, palette 2
     * glyph 5 is slot 85.
     */
    private void cacheGlyphs(int palette_index, int first_glyph, int last_glyph, int palette_copy) {
        if (this.glyphCount == 0) {
            return;
        }
        if (last_glyph == -1) {
            last_glyph = this.glyphCount - 1;
        }
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount * this.glyphCount];
        }
        if (pixelBuffer == null) {
            pixelBuffer = new int[65536];
        }
        if (palette_copy >= 0) {
            for (int i = first_glyph; i <= last_glyph; i++) {
                this.imageCache[(palette_index * this.glyphCount) + i] = this.imageCache[(palette_copy * this.glyphCount) + i];
            }
            return;
        }
        // decodeGlyph reads currentPalette, so it is switched to the target palette for the loop
        // and restored afterwards.
        int old_palette = this.currentPalette;
        this.currentPalette = palette_index;
        Runtime.getRuntime().freeMemory();
        for (int i2 = first_glyph; i2 <= last_glyph; i2++) {
            int glyph_width = this.glyphAdvances[i2] & 255;
            int glyph_height = this.glyphHeights[i2] & 255;
            int[] buffer;
            // Glyphs with zero width or height, or whose decode returns null, keep a null slot.
            if (glyph_width > 0 && glyph_height > 0 && (buffer = decodeGlyph(i2)) != null) {
                // The alpha flag is set only when some decoded pixel is not fully opaque, and the
                // scan stops at the first such pixel.
                boolean alpha = false;
                int pixel_count = glyph_width * glyph_height;
                int j = 0;
                while (true) {
                    if (j >= pixel_count) {
                        break;
                    } else if ((buffer[j] & -16777216) != -16777216) {
                        alpha = true;
                        break;
                    } else {
                        j++;
                    }
                }
                this.imageCache[(palette_index * this.glyphCount) + i2] = Image.createRGBImage(buffer, glyph_width, glyph_height, alpha);
            }
        }
        this.currentPalette = old_palette;
    }

    /**
     * Without cache_recent, each set bit n of match_palette pre-builds every glyph under palette
     * n: 5 builds palettes 0 and 2. The pixel data is then freed. With cache_recent, images are
     * decoded on draw into a 120-slot ring, and imageCache is replaced by an empty array.
     */
    final void initAnimation(int match_palette, boolean cache_recent) {
        if (!cache_recent) {
            int pal_flag = 1;
            for (int index = 0; index < 16; index++) {
                if ((match_palette & pal_flag) != 0) {
                    cacheGlyphs(index, 0, -1, -1);
                }
                pal_flag <<= 1;
            }
            clearPixelData();
            return;
        }
        this.cacheSize = 120;
        this.imageCacheSlots = new int[120];
        this.imageCache = new Image[this.paletteCount * this.glyphCount];
    }

    /**
     * Same as initAnimation but with slot_count ring slots. slot_count must be at least 1, or the
     * cursor modulo in drawGlyphImage divides by zero.
     */
    final void initAnimationWithCount(int match_palette, boolean cache_recent, int slot_count) {
        if (!cache_recent) {
            int pal_flag = 1;
            for (int index = 0; index < 16; index++) {
                if ((match_palette & pal_flag) != 0) {
                    cacheGlyphs(index, 0, -1, -1);
                }
                pal_flag <<= 1;
            }
            clearPixelData();
            return;
        }
        this.cacheSize = slot_count;
        this.imageCacheSlots = new int[slot_count];
        this.imageCache = new Image[this.paletteCount * this.glyphCount];
    }

    /**
     * Returns byte 1 of the frame record, the number of ticks the frame stays up.
     */
    final int frameDuration(int sequence, int frame) {
        return this.animFrameData[((this.animFrameStarts[sequence] + frame) * 5) + 1] & 255;
    }

    /**
     * Frame count of a sequence, read unsigned, so 0..255.
     */
    final int getFrameCount(int sequence) {
        return this.animFrameCounts[sequence] & 255;
    }

    /**
     * Bytes 2 and 3 of the character's four-byte box record, read unsigned; subBoxData is absent
     * when flag bit 4096 was set.
     */
    final int getBoundsX(int glyph) {
        return this.subBoxData[(glyph * 4) + 2] & 255;
    }

    final int getBoundsY(int glyph) {
        return this.subBoxData[(glyph * 4) + 3] & 255;
    }

    /**
     * Restarts slot 0 at frame 0 with zero ticks; the single-slot methods below all work on slot
     * 0.
     */
    final void setSequence(int sequence, boolean loop) {
        setSequenceState(0, sequence, loop);
    }

    private void setSequenceState(int index, int sequence, boolean loop) {
        this.sequenceIndices[index] = sequence;
        this.sequenceFrames[index] = 0;
        this.sequenceTicks[index] = 0;
        this.sequenceLoops[index] = loop;
    }

    final int getSequenceIndex() {
        return getSequenceValue(0);
    }

    private int getSequenceValue(int index) {
        return this.sequenceIndices[index];
    }

    /**
     * Draws slot 0 and advances it by one tick.
     */
    final int drawSequence(Graphics g, int x, int y, int render_mode, int offset_x, int offset_y) {
        return drawSequenceAdvancing(g, 0, x, y, render_mode, offset_x, offset_y);
    }

    final int drawSequenceAdvancing(Graphics g, int index, int x, int y, int render_mode, int offset_x, int offset_y) {
        return drawAndAdvance(g, index, x, y, render_mode, offset_x, offset_y, true);
    }

    /**
     * Draws the current frame of sequence slot index and, if advance is set, counts one tick;
     * returns the frame index after advancing. The frame offsets are added to or subtracted
     * from offset_x and offset_y according to the flip bits, and the results are subtracted from
     * the position.
     */
    final int drawAndAdvance(Graphics g, int index, int x, int y, int render_mode, int offset_x, int offset_y, boolean advance) {
        int frame_off = (this.animFrameStarts[this.sequenceIndices[index]] + this.sequenceFrames[index]) * 5;
        int glyph = this.animFrameData[frame_off] & 255;
        if ((render_mode & 1) != 0) {
            offset_x += this.animFrameData[frame_off + 2];
        } else {
            offset_x -= this.animFrameData[frame_off + 2];
        }
        if ((render_mode & 2) != 0) {
            offset_y += this.animFrameData[frame_off + 3];
        } else {
            offset_y -= this.animFrameData[frame_off + 3];
        }
        // The frame's flip bits are XORed with render_mode, so a frame stored flipped and drawn
        // flipped appears unflipped.
        drawGlyph(g, glyph, x - offset_x, y - offset_y, render_mode ^ (this.animFrameData[frame_off + 4] & 15), offset_x, offset_y);
        if (advance) {
            this.sequenceTicks[index]++;
            // The tick is counted after drawing, so a frame with duration 3 is drawn on three
            // calls and the third moves on. Durations 0 and 1 advance on every call.
            if (this.sequenceTicks[index] >= (this.animFrameData[frame_off + 1] & 255)) {
                this.sequenceFrames[index]++;
                if (this.sequenceFrames[index] >= (this.animFrameCounts[this.sequenceIndices[index]] & 255)) {
                    if (this.sequenceLoops[index]) {
                        this.sequenceTicks[index] = 0;
                        this.sequenceFrames[index] = 0;
                    } else {
                        // A non-looping sequence stays on its last frame with the tick count left
                        // at or above the duration, which isLastFrame reads.
                        this.sequenceFrames[index]--;
                    }
                } else {
                    this.sequenceTicks[index] = 0;
                }
            }
        }
        return this.sequenceFrames[index];
    }

    final boolean isSequenceEnded() {
        return isLastFrame(0);
    }

    /**
     * True only for a non-looping slot parked on its last frame after that frame's full duration;
     * a looping slot never reports an end.
     */
    private boolean isLastFrame(int index) {
        int frame_off = (this.animFrameStarts[this.sequenceIndices[index]] + this.sequenceFrames[index]) * 5;
        if (!this.sequenceLoops[index] && this.sequenceFrames[index] + 1 == (this.animFrameCounts[this.sequenceIndices[index]] & 255) && this.sequenceTicks[index] >= (this.animFrameData[frame_off + 1] & 255)) {
            return true;
        }
        return false;
    }

    /**
     * Same placement as drawAndAdvance but for an explicit sequence and frame, leaving every
     * slot's state untouched.
     */
    final void drawFrame(Graphics g, int sequence, int frame, int x, int y, int render_mode, int offset_x, int offset_y) {
        int frame_off = (this.animFrameStarts[sequence] + frame) * 5;
        int glyph = this.animFrameData[frame_off] & 255;
        if ((render_mode & 1) != 0) {
            offset_x += this.animFrameData[frame_off + 2];
        } else {
            offset_x -= this.animFrameData[frame_off + 2];
        }
        if ((render_mode & 2) != 0) {
            offset_y += this.animFrameData[frame_off + 3];
        } else {
            offset_y -= this.animFrameData[frame_off + 3];
        }
        drawGlyph(g, glyph, x - offset_x, y - offset_y, render_mode ^ (this.animFrameData[frame_off + 4] & 15), offset_x, offset_y);
    }

    /**
     * glyph_index here is a character index, and each of its parts is drawn in order at the same
     * origin.
     */
    final void drawGlyph(Graphics g, int glyph_index, int x, int y, int render_mode, int offset_x, int offset_y) {
        int part_limit = this.charSubCounts[glyph_index] & 255;
        for (int part = 0; part < part_limit; part++) {
            drawGlyphPart(g, glyph_index, part, x, y, render_mode, offset_x, offset_y);
        }
    }

    /**
     * Draws one part of a character; part is the part's position within the character.
     * Field 0 of the part record, held in part_glyph, is a glyph index. When flag bit 16 is set
     * it is a character index instead, and that character is drawn recursively with the combined
     * flip bits.
     */
    final void drawGlyphPart(Graphics g, int glyph_index, int part, int x, int y, int render_mode, int offset_x, int offset_y) {
        int part_index = this.charSubStarts[glyph_index] + part;
        int part_flags = readMetric(part_index, 3);
        int part_glyph = readMetric(part_index, 0);
        // Under horizontal (bit 1) or vertical (bit 2) flip the part offsets are mirrored about
        // the origin.
        if ((render_mode & 1) != 0) {
            x -= readMetric(part_index, 1);
        } else {
            x += readMetric(part_index, 1);
        }
        if ((render_mode & 2) != 0) {
            y -= readMetric(part_index, 2);
        } else {
            y += readMetric(part_index, 2);
        }
        if ((part_flags & 16) != 0) {
            drawGlyph(g, part_glyph, x, y, render_mode ^ (part_flags & 15), offset_x, offset_y);
            return;
        }
        // A mirrored image is drawn from its top-left corner, so moving left by the glyph width
        // makes it cover x - width .. x.
        if ((render_mode & 1) != 0) {
            x -= this.glyphAdvances[part_glyph] & 255;
        }
        if ((render_mode & 2) != 0) {
            y -= this.glyphHeights[part_glyph] & 255;
        }
        drawGlyphImage(g, part_glyph, x, y, render_mode ^ (part_flags & 15));
    }

    private void drawGlyphImage(Graphics g, int glyph_index, int x, int y, int render_mode) {
        Image image;
        int glyph_width = this.glyphAdvances[glyph_index] & 255;
        int glyph_height = this.glyphHeights[glyph_index] & 255;
        if (glyph_width <= 0 || glyph_height <= 0) {
            return;
        }
        if (this.imageCache != null) {
            image = this.imageCache[(this.currentPalette * this.glyphCount) + glyph_index];
        } else {
            image = null;
        }
        if (image == null) {
            // recycle the oldest slot of the ring cache
            int img_key = (this.currentPalette * this.glyphCount) + glyph_index;
            if (this.imageCacheSlots[this.cacheCursor] > 0) {
                this.imageCache[this.imageCacheSlots[this.cacheCursor] - 1] = null;
            }
            this.imageCacheSlots[this.cacheCursor] = img_key + 1;
            this.cacheCursor++;
            this.cacheCursor %= this.cacheSize;
            // If decoding fails the slot is still claimed, but nothing is stored or drawn.
            int[] buffer = decodeGlyph(glyph_index);
            if (buffer == null) {
                return;
            }
            image = Image.createRGBImage(buffer, glyph_width, glyph_height, this.hasTransparency);
            this.imageCache[img_key] = image;
        }
        try {
            // Bit 1 mirrors horizontally, bit 2 vertically and bit 4 adds a quarter turn. The
            // values are the MIDP game Sprite transform constants: 2 TRANS_MIRROR, 1
            // TRANS_MIRROR_ROT180, 3 TRANS_ROT180, and 4 to 7 the rotated variants. Anchor 0 is
            // taken as top-left.
            if ((render_mode & 1) != 0) {
                if ((render_mode & 2) != 0) {
                    if ((render_mode & 4) != 0) {
                        g.drawRegion(image, 0, 0, glyph_width, glyph_height, 6, x, y, 0);
                    } else {
                        g.drawRegion(image, 0, 0, glyph_width, glyph_height, 3, x, y, 0);
                    }
                } else if ((render_mode & 4) != 0) {
                    g.drawRegion(image, 0, 0, glyph_width, glyph_height, 7, x, y, 0);
                } else {
                    g.drawRegion(image, 0, 0, glyph_width, glyph_height, 2, x, y, 0);
                }
            } else if ((render_mode & 2) != 0) {
                if ((render_mode & 4) != 0) {
                    g.drawRegion(image, 0, 0, glyph_width, glyph_height, 4, x, y, 0);
                } else {
                    g.drawRegion(image, 0, 0, glyph_width, glyph_height, 1, x, y, 0);
                }
            } else if ((render_mode & 4) != 0) {
                g.drawRegion(image, 0, 0, glyph_width, glyph_height, 5, x, y, 0);
            } else {
                g.drawRegion(image, 0, 0, glyph_width, glyph_height, 0, x, y, 0);
            }
        } catch (Exception ep) {
        }
    }

    private int[] decodeGlyph(int glyph_index) {
        // Returns null once clearPixelData has run, or when the current palette slot was never
        // loaded.
        if (this.pixelData == null || this.glyphDataOffsets == null) {
            return null;
        }
        int glyph_width = this.glyphAdvances[glyph_index] & 255;
        int glyph_height = this.glyphHeights[glyph_index] & 255;
        if (pixelBuffer == null) {
            pixelBuffer = new int[65536];
        }
        int[] buffer = pixelBuffer;
        int[] palette = this.palettes[this.currentPalette];
        if (palette == null) {
            return null;
        }
        // Pixels are written row after row without padding, so len is simply width times height.
        int off = this.glyphDataOffsets[glyph_index];
        int idx = 0;
        int len = glyph_width * glyph_height;
        // Each byte writes repeat + 1 pixels, as the loop tests repeat-- >= 0: with 16 entries,
        // byte 0x47 writes three pixels of entry 7.
        if (this.pixelFormat == 25840) {
            while (idx < len) {
                int value = this.pixelData[off++] & 255;
                int color = palette[value & this.indexMask];
                int repeat = value >> this.indexShift;
                while (repeat-- >= 0) {
                    buffer[idx++] = color;
                }
            }
        } else if (this.pixelFormat == 10225) {
            // values above 127 start a run of one color
            while (idx < len) {
                int value = this.pixelData[off++] & 255;
                if (value > 127) {
                    int color = palette[this.pixelData[off++] & 255];
                    value -= 128;
                    while (value-- > 0) {
                        buffer[idx++] = color;
                    }
                } else {
                    buffer[idx++] = palette[value];
                }
            }
        } else if (this.pixelFormat == 22258) {
            // values above 127 copy literal pixels, others repeat the next pixel
            while (idx < len) {
                int value = this.pixelData[off++] & 255;
                if (value > 127) {
                    value -= 128;
                    while (value-- > 0) {
                        buffer[idx++] = palette[this.pixelData[off++] & 255];
                    }
                } else {
                    int color = palette[this.pixelData[off++] & 255];
                    while (value-- > 0) {
                        buffer[idx++] = color;
                    }
                }
            }
        } else if (this.pixelFormat == 5632) {
            // Two 4-bit indices per byte, high nibble first.
            while (idx < len) {
                buffer[idx++] = palette[(this.pixelData[off] >> 4) & 15];
                buffer[idx++] = palette[this.pixelData[off] & 15];
                off++;
            }
        } else if (this.pixelFormat == 1024) {
            // Four 2-bit indices per byte, most significant pair first.
            while (idx < len) {
                buffer[idx++] = palette[(this.pixelData[off] >> 6) & 3];
                buffer[idx++] = palette[(this.pixelData[off] >> 4) & 3];
                buffer[idx++] = palette[(this.pixelData[off] >> 2) & 3];
                buffer[idx++] = palette[this.pixelData[off] & 3];
                off++;
            }
        } else if (this.pixelFormat == 512) {
            // Eight 1-bit indices per byte, most significant bit first.
            while (idx < len) {
                buffer[idx++] = palette[(this.pixelData[off] >> 7) & 1];
                buffer[idx++] = palette[(this.pixelData[off] >> 6) & 1];
                buffer[idx++] = palette[(this.pixelData[off] >> 5) & 1];
                buffer[idx++] = palette[(this.pixelData[off] >> 4) & 1];
                buffer[idx++] = palette[(this.pixelData[off] >> 3) & 1];
                buffer[idx++] = palette[(this.pixelData[off] >> 2) & 1];
                buffer[idx++] = palette[(this.pixelData[off] >> 1) & 1];
                buffer[idx++] = palette[this.pixelData[off] & 1];
                off++;
            }
        } else if (this.pixelFormat == 22018) {
            // One palette index byte per pixel.
            while (idx < len) {
                buffer[idx++] = palette[this.pixelData[off++] & 255];
            }
        }
        return buffer;
    }

    /**
     * Changes the palette used for decoding and the imageCache row; in ring mode, glyphs for a new
     * palette are decoded the first time they are drawn.
     */
    final void setPalette(int index) {
        this.currentPalette = index;
    }

    final int getPalette() {
        return this.currentPalette;
    }

    /**
     * Treats part record n as the first part of character n. Digit d is character d + 16 (digit 7
     * reads record 23, bytes 92 and 93), and '-' is record 13, bytes 52 and 53.
     */
    private void measureNumber(int number) {
        try {
            textWidth = 0;
            textHeight = this.glyphHeights[0] & 255;
            int text_width = 0;
            if (number < 0) {
                number *= -1;
                int glyph_index = this.glyphMetrics[52] & 255;
                // A character's width is charSpacing plus its glyph width, minus its x offset,
                // plus record 0's x offset.
                text_width = 0 + (this.charSpacing + (this.glyphAdvances[glyph_index] & 255) - this.glyphMetrics[53] + this.glyphMetrics[1]);
            }
            // The loop body runs once before the zero test, so 0 still counts as one digit.
            while (number >= 0) {
                // digit characters sit 32 places below their code in the glyph table
                int digit_char = (number % 10) + 48 - 32;
                number /= 10;
                int digit_glyph = this.glyphMetrics[digit_char << 2] & 255;
                text_width += this.charSpacing + (this.glyphAdvances[digit_glyph] & 255) - this.glyphMetrics[(digit_char << 2) + 1] + this.glyphMetrics[1];
                if (number == 0) {
                    break;
                }
            }
            if (text_width > textWidth) {
                textWidth = text_width;
            }
            if (textWidth > 0) {
                // Record 0's x offset, added after the last digit, is taken off again.
                textWidth -= this.glyphMetrics[1];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Measures the rangeStart..rangeEnd slice, or the whole string. textWidth is the widest line
     * and textHeight is one line plus lineGap and line height per '|': "AB|C" with height 10 and
     * gap 1 gives 21.
     */
    final void measureText(String text) {
        try {
            textWidth = 0;
            textHeight = this.glyphHeights[0] & 255;
            int text_width = 0;
            int p = this.currentPalette;
            int i = rangeStart >= 0 ? rangeStart : 0;
            int length = rangeEnd >= 0 ? rangeEnd : text.length();
            for (int i2 = i; i2 < length; i2++) {
                int ch_index = text.charAt(i2) & 255;
                // A space advances by glyph 0's width, with no part offset subtracted.
                if (ch_index == 32) {
                    text_width += this.charSpacing + (this.glyphAdvances[0] & 255) + (this.glyphMetrics[1]);
                } else if (ch_index == 124) {
                    if (text_width > textWidth) {
                        textWidth = text_width;
                    }
                    text_width = 0;
                    this.currentPalette = p;
                    textHeight += this.lineGap + (this.glyphHeights[0] & 255);
                } else {
                    // Byte 128 becomes 179, and bytes 129..175 other than 161 go through the table
                    // in the else branch; every other byte is handled here.
                    if (ch_index == 128) {
                        ch_index = 179;
                    } else if (128 >= ch_index || ch_index > 175 || ch_index == 161) {
                        if (ch_index == 94) {
                            i2++;
                            // '^' takes the next character as a palette number, a digit for 0..9
                            // or a letter from 'a' for 10 upward: "^b" selects 11. A '^' at the
                            // end throws, and the exception ends measuring.
                            this.currentPalette = Character.isDigit(text.charAt(i2)) ? text.charAt(i2) - '0' : (text.charAt(i2) - 'a') + 10;
                            continue;
                        } else if (ch_index == 123) {
                            ch_index = 95;
                        } else if (this.wrappedMapping && (ch_index == 41 || ch_index == 191 || ch_index == 223 || ch_index == 220 || ch_index == 252)) {
                            ch_index = ch_index == 41 ? 152 : ch_index == 191 ? 154 : ch_index == 223 ? 153 : 94;
                        } else if (ch_index >= 191) {
                            if (ch_index >= 224) {
                                ch_index -= 32;
                            }
                            ch_index = ((ch_index - 191) + 64);
                        } else if (ch_index == 186) {
                            ch_index = 96;
                        } else if (ch_index == 95) {
                            ch_index = this.wrappedMapping ? 156 : 125;
                        } else if (ch_index == 161) {
                            ch_index = 63;
                        } else if (ch_index >= 97) {
                            if (!(this.wrappedMapping && this.upperCaseOnly)) {
                                ch_index = ((ch_index - 97) + 33);
                            }
                        } else if (ch_index > 32) {
                            ch_index -= 32;
                        }
                    } else {
                        // The byte is moved to 1025 + byte - 129 and then renumbered by the table:
                        // byte 144 gives 1040, which becomes 177.
                        int ch_index2 = ((1025 + ch_index) - 128) - 1;
                        if (ch_index2 == 1041) {
                            ch_index2 = 157;
                        }
                        if (ch_index2 == 1043) {
                            ch_index2 = 158;
                        }
                        if (ch_index2 == 1044) {
                            ch_index2 = 159;
                        }
                        if (ch_index2 == 1046) {
                            ch_index2 = 160;
                        }
                        if (ch_index2 == 1047) {
                            ch_index2 = 161;
                        }
                        if (ch_index2 == 1051) {
                            ch_index2 = 162;
                        }
                        if (ch_index2 == 1055) {
                            ch_index2 = 163;
                        }
                        if (ch_index2 == 1060) {
                            ch_index2 = 164;
                        }
                        if (ch_index2 == 1062) {
                            ch_index2 = 165;
                        }
                        if (ch_index2 == 1063) {
                            ch_index2 = 166;
                        }
                        if (ch_index2 == 1064) {
                            ch_index2 = 167;
                        }
                        if (ch_index2 == 1065) {
                            ch_index2 = 168;
                        }
                        if (ch_index2 == 1066) {
                            ch_index2 = 169;
                        }
                        if (ch_index2 == 1070) {
                            ch_index2 = 170;
                        }
                        if (ch_index2 == 1067) {
                            ch_index2 = 171;
                        }
                        if (ch_index2 == 1069) {
                            ch_index2 = 172;
                        }
                        if (ch_index2 == 1049) {
                            ch_index2 = 173;
                        }
                        if (ch_index2 == 1048) {
                            ch_index2 = 174;
                        }
                        if (ch_index2 == 1071) {
                            ch_index2 = 175;
                        }
                        if (ch_index2 == 1068) {
                            ch_index2 = 176;
                        }
                        if (ch_index2 == 1040) {
                            ch_index2 = 177;
                        }
                        if (ch_index2 == 1042) {
                            ch_index2 = 178;
                        }
                        if (ch_index2 == 1053) {
                            ch_index2 = 180;
                        }
                        if (ch_index2 == 1052) {
                            ch_index2 = 181;
                        }
                        if (ch_index2 == 1054) {
                            ch_index2 = 182;
                        }
                        if (ch_index2 == 1056) {
                            ch_index2 = 183;
                        }
                        if (ch_index2 == 1058) {
                            ch_index2 = 184;
                        }
                        if (ch_index2 == 1061) {
                            ch_index2 = 185;
                        }
                        if (ch_index2 == 1059) {
                            ch_index2 = 186;
                        }
                        if (ch_index2 == 1025) {
                            ch_index2 = 187;
                        }
                        if (ch_index2 == 1045) {
                            ch_index2 = 188;
                        }
                        if (ch_index2 == 1050) {
                            ch_index2 = 189;
                        }
                        ch_index = ch_index2;
                    }
                    if (this.wrappedMapping && ch_index == 94) {
                        ch_index = 63;
                    }
                    // Only the character's first part counts toward its width: its glyph width,
                    // minus its x offset, plus charSpacing and record 0's x offset.
                    int part_glyph = this.glyphMetrics[this.charSubStarts[ch_index] << 2] & 255;
                    text_width += this.charSpacing + (this.glyphAdvances[part_glyph] & 255) - (this.glyphMetrics[(this.charSubStarts[ch_index] << 2) + 1]) + (this.glyphMetrics[1]);
                }
            }
            if (text_width > textWidth) {
                textWidth = text_width;
            }
            // The spacing and record 0 offset added after the last character are removed, so the
            // width stops at the last glyph.
            if (textWidth > 0) {
                textWidth -= this.glyphMetrics[1];
                textWidth -= this.charSpacing;
            }
            // Restores the palette that '^' commands changed while measuring, as does each '|'.
            this.currentPalette = p;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws number with anchor bits as in drawText. The width is measured from the
     * absolute value, so a minus sign falls outside the measured box, one sign-width left of the
     * leftmost digit.
     */
    final void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        int negative = 0;
        if (number < 0) {
            number *= -1;
            negative = 1;
        }
        // y is corrected by record 0's y offset, as in drawText, so numbers and text line up.
        int cursor_y = y - this.glyphMetrics[2];
        measureNumber(number);
        if ((anchor & 43) != 0) {
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 32) != 0) {
                cursor_y -= textHeight;
            } else if ((anchor & 2) != 0) {
                cursor_y -= textHeight >> 1;
            }
        }
        // Starts at the right edge of the measured box, and each digit first steps left by its own
        // advance: for 42 the 2 is drawn first.
        int cursor_x = x + textWidth;
        // digits are drawn right to left
        while (number >= 0) {
            int glyph_index = (number % 10) + 48 - 32;
            number /= 10;
            int part_glyph = this.glyphMetrics[glyph_index << 2] & 255;
            cursor_x -= this.charSpacing + (this.glyphAdvances[part_glyph] & 255) - (this.glyphMetrics[(glyph_index << 2) + 1]) + (this.glyphMetrics[1]);
            // Draws character 0 with a part number equal to the digit's character index, so the
            // record read is charSubStarts[0] plus that index.
            drawGlyphPart(g, 0, glyph_index, cursor_x, cursor_y, 0, 0, 0);
            if (number == 0) {
                break;
            }
        }
        if (negative != 0) {
            int minus_glyph = this.glyphMetrics[52] & 255;
            // The minus sign steps left from the leftmost digit by the advance of record 13.
            drawGlyphPart(g, 0, 13, cursor_x - (this.charSpacing + (this.glyphAdvances[minus_glyph] & 255) - (this.glyphMetrics[53]) + (this.glyphMetrics[1])), cursor_y, 0, 0, 0);
        }
    }

    /**
     * anchor holds bits with the Graphics constant values 8 RIGHT, 1 HCENTER, 32 BOTTOM
     * and 2 VCENTER, and 43 tests for any of them. Text is measured only when one is set. '|'
     * starts a new line and resets the palette. '^' followed by a digit or lower-case letter
     * selects palette 0-9 or 10 upward. A '^' at the very end throws and is caught, ending the
     * draw.
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor, int render_mode) {
        try {
            // As in drawNumber, y is corrected by record 0's y offset before any anchoring.
            int cursor_y2 = y - this.glyphMetrics[2];
            if ((anchor & 43) != 0) {
                measureText(text);
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 32) != 0) {
                    cursor_y2 -= textHeight;
                } else if ((anchor & 2) != 0) {
                    cursor_y2 -= textHeight >> 1;
                }
            }
            int cursor_x2 = x;
            int cursor_y3 = cursor_y2;
            int p = this.currentPalette;
            int i = rangeStart >= 0 ? rangeStart : 0;
            int length = rangeEnd >= 0 ? rangeEnd : text.length();
            for (int i2 = i; i2 < length; i2++) {
                int ch_index = text.charAt(i2) & 255;
                if (ch_index == 32) {
                    cursor_x2 += this.charSpacing + (this.glyphAdvances[0] & 255) + (this.glyphMetrics[1]);
                } else if (ch_index == 124) {
                    // A new line returns to the left edge x, moves down one line step and restores
                    // the palette from entry.
                    cursor_y3 += this.lineGap + (this.glyphHeights[0] & 255);
                    cursor_x2 = x;
                    this.currentPalette = p;
                } else if (ch_index == 94) {
                    i2++;
                    this.currentPalette = Character.isDigit(text.charAt(i2)) ? text.charAt(i2) - '0' : (text.charAt(i2) - 'a') + 10;
                } else {
                    // Same mapping as measureText outside wrapped mode, except that upperCaseOnly
                    // is tested here and bytes 128..175 get no special handling.
                    if (ch_index == 123) {
                        ch_index = 95;
                    } else if (ch_index == 95) {
                        ch_index = 125;
                    } else if (ch_index >= 191) {
                        if (ch_index >= 224) {
                            ch_index -= 32;
                        }
                        ch_index = ((ch_index - 191) + 64);
                    } else if (ch_index == 186) {
                        ch_index = 96;
                    } else if (ch_index == 161) {
                        ch_index = 63;
                    } else if (ch_index >= 97) {
                        if (!this.upperCaseOnly) {
                            ch_index = ((ch_index - 97) + 33);
                        }
                    } else if (ch_index > 32) {
                        ch_index -= 32;
                    }
                    int part_glyph = this.glyphMetrics[this.charSubStarts[ch_index] << 2] & 255;
                    if (render_mode == 1) {
                        // horizontally mirrored glyphs are drawn from their right edge
                        drawGlyphPart(g, ch_index, 0, cursor_x2 + (this.glyphAdvances[part_glyph] & 255), cursor_y3, render_mode, 0, 0);
                    } else {
                        drawGlyphPart(g, ch_index, 0, cursor_x2, cursor_y3, render_mode, 0, 0);
                    }
                    // Advances by the first part's width, matching measureText, so anchoring and
                    // drawing agree.
                    cursor_x2 += this.charSpacing + (this.glyphAdvances[part_glyph] & 255) - (this.glyphMetrics[(this.charSubStarts[ch_index] << 2) + 1]) + (this.glyphMetrics[1]);
                }
            }
            this.currentPalette = p;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws text, or the rangeStart..rangeEnd slice when set, without breaking lines.
     * drawWrappedTextAligned calls it once per line. anchor holds bits as in drawText.
     */
    final void drawTextWrapped(Graphics g, String text, int x, int y, int anchor) {
        try {
            int cursor_y = y - this.glyphMetrics[2];
            if ((anchor & 43) != 0) {
                // wrappedMapping is on only around this call, so measureText uses the same
                // substitutions as this method.
                this.wrappedMapping = true;
                measureText(text);
                this.wrappedMapping = false;
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 32) != 0) {
                    cursor_y -= textHeight;
                } else if ((anchor & 2) != 0) {
                    cursor_y -= textHeight >> 1;
                }
            }
            int cursor_x2 = x;
            int cursor_y2 = cursor_y;
            int p = this.currentPalette;
            int i = rangeStart >= 0 ? rangeStart : 0;
            int length = rangeEnd >= 0 ? rangeEnd : text.length();
            for (int i2 = i; i2 < length; i2++) {
                int ch_index = text.charAt(i2) & 255;
                if (ch_index == 32) {
                    cursor_x2 += this.charSpacing + (this.glyphAdvances[0] & 255) + (this.glyphMetrics[1]);
                } else if (ch_index == 124) {
                    cursor_y2 += this.lineGap + (this.glyphHeights[0] & 255);
                    cursor_x2 = x;
                    // The palette is not reset at '|', but its value is kept in savedPalette for
                    // the wrapping code.
                    this.savedPalette = this.currentPalette;
                } else if (ch_index == 94) {
                    i2++;
                    this.currentPalette = Character.isDigit(text.charAt(i2)) ? text.charAt(i2) - '0' : (text.charAt(i2) - 'a') + 10;
                } else {
                    if (ch_index == 123) {
                        ch_index = 95;
                    } else if (ch_index == 128) {
                        ch_index = 179;
                    } else if (128 < ch_index && ch_index <= 175 && ch_index != 161) {
                        int ch_index2 = ((1025 + ch_index) - 128) - 1;
                        if (ch_index2 == 1041) {
                            ch_index2 = 157;
                        }
                        if (ch_index2 == 1043) {
                            ch_index2 = 158;
                        }
                        if (ch_index2 == 1044) {
                            ch_index2 = 159;
                        }
                        if (ch_index2 == 1046) {
                            ch_index2 = 160;
                        }
                        if (ch_index2 == 1047) {
                            ch_index2 = 161;
                        }
                        if (ch_index2 == 1051) {
                            ch_index2 = 162;
                        }
                        if (ch_index2 == 1055) {
                            ch_index2 = 163;
                        }
                        if (ch_index2 == 1060) {
                            ch_index2 = 164;
                        }
                        if (ch_index2 == 1062) {
                            ch_index2 = 165;
                        }
                        if (ch_index2 == 1063) {
                            ch_index2 = 166;
                        }
                        if (ch_index2 == 1064) {
                            ch_index2 = 167;
                        }
                        if (ch_index2 == 1065) {
                            ch_index2 = 168;
                        }
                        if (ch_index2 == 1066) {
                            ch_index2 = 169;
                        }
                        if (ch_index2 == 1070) {
                            ch_index2 = 170;
                        }
                        if (ch_index2 == 1067) {
                            ch_index2 = 171;
                        }
                        if (ch_index2 == 1069) {
                            ch_index2 = 172;
                        }
                        if (ch_index2 == 1049) {
                            ch_index2 = 173;
                        }
                        if (ch_index2 == 1048) {
                            ch_index2 = 174;
                        }
                        if (ch_index2 == 1071) {
                            ch_index2 = 175;
                        }
                        if (ch_index2 == 1068) {
                            ch_index2 = 176;
                        }
                        if (ch_index2 == 1040) {
                            ch_index2 = 177;
                        }
                        if (ch_index2 == 1042) {
                            ch_index2 = 178;
                        }
                        if (ch_index2 == 1053) {
                            ch_index2 = 180;
                        }
                        if (ch_index2 == 1052) {
                            ch_index2 = 181;
                        }
                        if (ch_index2 == 1054) {
                            ch_index2 = 182;
                        }
                        if (ch_index2 == 1056) {
                            ch_index2 = 183;
                        }
                        if (ch_index2 == 1058) {
                            ch_index2 = 184;
                        }
                        if (ch_index2 == 1061) {
                            ch_index2 = 185;
                        }
                        if (ch_index2 == 1059) {
                            ch_index2 = 186;
                        }
                        if (ch_index2 == 1025) {
                            ch_index2 = 187;
                        }
                        if (ch_index2 == 1045) {
                            ch_index2 = 188;
                        }
                        if (ch_index2 == 1050) {
                            ch_index2 = 189;
                        }
                        ch_index = ch_index2;
                    } else if (ch_index == 161) {
                        ch_index = 63;
                    } else if (ch_index == 220 || ch_index == 252) {
                        ch_index = 94;
                    } else if (ch_index == 95) {
                        ch_index = 156;
                    } else if (ch_index == 191) {
                        ch_index = 154;
                    } else if (ch_index == 41) {
                        ch_index = 152;
                    } else if (ch_index == 223) {
                        ch_index = 153;
                    } else if (ch_index >= 191) {
                        if (ch_index >= 224) {
                            ch_index -= 32;
                        }
                        ch_index = ((ch_index - 191) + 64);
                    } else if (ch_index == 186) {
                        ch_index = 96;
                    } else if (ch_index == 161) {
                        ch_index = 63;
                    } else if (ch_index >= 97) {
                        if (!this.upperCaseOnly) {
                            ch_index = ((ch_index - 97) + 33);
                        }
                    } else if (ch_index > 32) {
                        ch_index -= 32;
                    }
                    if (ch_index == 94) {
                        ch_index = 63;
                    }
                    int part_glyph = this.glyphMetrics[this.charSubStarts[ch_index] << 2] & 255;
                    drawGlyphPart(g, ch_index, 0, cursor_x2, cursor_y2, 0, 0, 0);
                    cursor_x2 += this.charSpacing + (this.glyphAdvances[part_glyph] & 255) - (this.glyphMetrics[(this.charSubStarts[ch_index] << 2) + 1]) + (this.glyphMetrics[1]);
                }
            }
            // When the slice ends at a '|', the palette reverts to its value at entry; otherwise a
            // '^' switch in this line stays in force for the next call.
            if (length >= 0 && length < text.length() && (text.charAt(length) & 255) == 124) {
                this.currentPalette = p;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits text into lines no wider than area_width. Each line ends at the index of a space or
     * '|' stored in lineEnds, and the last line ends at the string length; lineCount is set to the
     * number of lines.
     */
    final void layoutLines(String text, int area_width) {
        try {
            int line_index = 0;
            int length = text.length();
            int[] line_ends = lineEnds;
            int line_width = 0;
            int break_width = 0;
            for (int i = 0; i < length; i++) {
                int ch_index = text.charAt(i) & 255;
                if (ch_index == 32) {
                    // remember the last space as a possible line break
                    break_width = line_width;
                    // Each later space on the line overwrites this entry, so when the line breaks
                    // it holds the last space.
                    line_ends[line_index] = i;
                    line_width += this.charSpacing + (this.glyphAdvances[0] & 255) + (this.glyphMetrics[1]);
                } else if (ch_index == 124) {
                    line_width = 0;
                    break_width = 0;
                    // '|' closes the line at once and starts the next at width 0.
                    line_ends[line_index++] = i;
                } else if (ch_index == 94) {
                    // Skips the palette argument after '^'; the pair adds no width.
                    i++;
                } else {
                    if (ch_index == 123) {
                        ch_index = 95;
                    } else if (ch_index == 128) {
                        ch_index = 179;
                    } else if (128 < ch_index && ch_index <= 175 && ch_index != 161) {
                        int ch_index2 = ((1025 + ch_index) - 128) - 1;
                        if (ch_index2 == 1041) {
                            ch_index2 = 157;
                        }
                        if (ch_index2 == 1043) {
                            ch_index2 = 158;
                        }
                        if (ch_index2 == 1044) {
                            ch_index2 = 159;
                        }
                        if (ch_index2 == 1046) {
                            ch_index2 = 160;
                        }
                        if (ch_index2 == 1047) {
                            ch_index2 = 161;
                        }
                        if (ch_index2 == 1051) {
                            ch_index2 = 162;
                        }
                        if (ch_index2 == 1055) {
                            ch_index2 = 163;
                        }
                        if (ch_index2 == 1060) {
                            ch_index2 = 164;
                        }
                        if (ch_index2 == 1062) {
                            ch_index2 = 165;
                        }
                        if (ch_index2 == 1063) {
                            ch_index2 = 166;
                        }
                        if (ch_index2 == 1064) {
                            ch_index2 = 167;
                        }
                        if (ch_index2 == 1065) {
                            ch_index2 = 168;
                        }
                        if (ch_index2 == 1066) {
                            ch_index2 = 169;
                        }
                        if (ch_index2 == 1070) {
                            ch_index2 = 170;
                        }
                        if (ch_index2 == 1067) {
                            ch_index2 = 171;
                        }
                        if (ch_index2 == 1069) {
                            ch_index2 = 172;
                        }
                        if (ch_index2 == 1049) {
                            ch_index2 = 173;
                        }
                        if (ch_index2 == 1048) {
                            ch_index2 = 174;
                        }
                        if (ch_index2 == 1071) {
                            ch_index2 = 175;
                        }
                        if (ch_index2 == 1068) {
                            ch_index2 = 176;
                        }
                        if (ch_index2 == 1040) {
                            ch_index2 = 177;
                        }
                        if (ch_index2 == 1042) {
                            ch_index2 = 178;
                        }
                        if (ch_index2 == 1053) {
                            ch_index2 = 180;
                        }
                        if (ch_index2 == 1052) {
                            ch_index2 = 181;
                        }
                        if (ch_index2 == 1054) {
                            ch_index2 = 182;
                        }
                        if (ch_index2 == 1056) {
                            ch_index2 = 183;
                        }
                        if (ch_index2 == 1058) {
                            ch_index2 = 184;
                        }
                        if (ch_index2 == 1061) {
                            ch_index2 = 185;
                        }
                        if (ch_index2 == 1059) {
                            ch_index2 = 186;
                        }
                        if (ch_index2 == 1025) {
                            ch_index2 = 187;
                        }
                        if (ch_index2 == 1045) {
                            ch_index2 = 188;
                        }
                        if (ch_index2 == 1050) {
                            ch_index2 = 189;
                        }
                        ch_index = ch_index2;
                    } else if (ch_index == 161) {
                        ch_index = 63;
                    } else if (ch_index == 220 || ch_index == 252) {
                        ch_index = 94;
                    } else if (ch_index == 95) {
                        ch_index = 156;
                    } else if (ch_index == 191) {
                        ch_index = 154;
                    } else if (ch_index == 41) {
                        ch_index = 152;
                    } else if (ch_index == 223) {
                        ch_index = 153;
                    } else if (ch_index >= 191) {
                        if (ch_index >= 224) {
                            ch_index -= 32;
                        }
                        ch_index = ((ch_index - 191) + 64);
                    } else if (ch_index == 186) {
                        ch_index = 96;
                    } else if (ch_index == 161) {
                        ch_index = 63;
                    } else if (ch_index >= 97) {
                        if (!this.upperCaseOnly) {
                            ch_index = ((ch_index - 97) + 33);
                        }
                    } else if (ch_index > 32) {
                        ch_index -= 32;
                    }
                    int part_glyph = this.glyphMetrics[this.charSubStarts[ch_index] << 2] & 255;
                    line_width += this.charSpacing + (this.glyphAdvances[part_glyph] & 255) - (this.glyphMetrics[(this.charSubStarts[ch_index] << 2) + 1]) + (this.glyphMetrics[1]);
                    // A line breaks only after a space seen at a nonzero width, so a single word
                    // wider than the area stays on one line.
                    if (line_width > area_width && break_width != 0) {
                        // wrap at the last space; the rest moves to the next line
                        line_width = line_width - break_width - this.charSpacing - this.glyphMetrics[1];
                        break_width = 0;
                        line_index++;
                    }
                }
            }
            // The final entry is the string length, so the last line's rangeEnd is text.length().
            line_ends[line_index++] = length;
            lineCount = line_index;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Anchor 17 has bit 1 set, so the box is centred on x, y.
     */
    final int drawWrappedText(Graphics g, String text, int x, int y, int box_width, int box_height, int scroll_y, boolean changed) {
        return drawWrappedTextAligned(g, text, x, y, box_width, box_height, scroll_y, changed, 17);
    }

    /**
     * Draws text wrapped into a box box_width wide and box_height high, and scrolls it upward when it
     * is taller than the box. Bit 1 of anchor centres the box on x, y, and bit 8
     * right-aligns it. When changed is false it returns rect_height - scroll_y. Otherwise it
     * returns 1 while scrolling, or else how much taller the text is than the box, which is
     * negative when it fits.
     */
    final int drawWrappedTextAligned(Graphics g, String text, int x, int y, int box_width, int box_height, int scroll_y, boolean changed, int anchor) {
        int left;
        int top;
        // With linesComputed false, the lines are laid out again on every call using box_width.
        if (!linesComputed) {
            layoutLines(text, box_width);
        }
        // When changed is set, scroll_y values below 7 leave the text still and scrolling counts
        // from 7.
        int scroll_trigger = changed ? 7 : 0;
        if ((anchor & 1) > 0) {
            left = x - (box_width >> 1);
            top = y - (box_height >> 1);
        } else {
            left = (anchor & 8) > 0 ? x - box_width : x;
            top = y;
        }
        int lines = lineCount;
        int[] line_ends = lineEnds;
        int clip_x = g.getClipX();
        int clip_y = g.getClipY();
        int clip_width = g.getClipWidth();
        int clip_height = g.getClipHeight();
        // The caller's clip is saved above and restored at the end; the box clip reaches 4 pixels
        // above the top and 1 below the bottom.
        g.setClip(left, top - 4, box_width, box_height + 5);
        int line_height = this.lineGap + (this.glyphHeights[0] & 255);
        // Total text height without a trailing gap: 5 lines of height 10 with gap 1 give 54.
        int rect_height = line_height * lines - this.lineGap;
        if ((anchor & 1) > 0) {
            // When centred, the text is centred on the smaller of its height and the box height.
            y -= (rect_height >= box_height ? box_height : rect_height) >> 1;
        }
        if (rect_height >= box_height && scroll_y >= scroll_trigger) {
            // text taller than the box scrolls and wraps around
            int scroll_offset = -(scroll_y - scroll_trigger) * 1;
            while (scroll_offset < -rect_height) {
                scroll_offset += rect_height + box_height;
            }
            y += scroll_offset;
        }
        // Skips lines that end above the box; it cannot go below 0.
        int first_line = (top - line_height - y) / line_height;
        if (first_line < 0) {
            first_line = 0;
        }
        int line_y = y + first_line * line_height;
        this.savedPalette = this.currentPalette;
        for (int line = first_line; line < lines; line++) {
            rangeStart = line > 0 ? line_ends[line - 1] + 1 : 0;
            rangeEnd = line_ends[line];
            // Only lines overlapping the box vertically are drawn, but every line's range is still
            // computed.
            if (line_y >= top - line_height && line_y < top + box_height) {
                // A line that follows '|' starts from the palette saved at the last line break.
                if (line > 0 && text.charAt(line_ends[line - 1]) == '|') {
                    this.currentPalette = this.savedPalette;
                }
                // look back for a palette switch that carries into this line
                for (int i3 = rangeStart; i3 >= 0 && i3 < text.length(); i3--) {
                    int ch_index = text.charAt(i3) & 255;
                    if (ch_index == 124) {
                        break;
                    }
                    if (ch_index == 94) {
                        this.currentPalette = Character.isDigit(text.charAt(i3 + 1)) ? text.charAt(i3 + 1) - '0' : (text.charAt(i3 + 1) - 'a') + 10;
                        break;
                    }
                }
                // The anchor is passed through, so with bit 1 each line is centred on x
                // using measureText on just this slice.
                drawTextWrapped(g, text, x, line_y, anchor);
            }
            line_y += line_height;
            if (line_y >= top + box_height) {
                break;
            }
        }
        // Restoring the palette and resetting the range to -1 makes later text calls work on whole
        // strings again.
        this.currentPalette = this.savedPalette;
        rangeStart = -1;
        rangeEnd = -1;
        g.setClip(clip_x, clip_y, clip_width, clip_height);
        // The return values are described in the method comment; rect_height is the full text
        // height either way.
        if (!changed) {
            return rect_height - scroll_y;
        }
        if (rect_height >= box_height && scroll_y >= scroll_trigger) {
            return 1;
        }
        return rect_height - box_height;
    }
}
